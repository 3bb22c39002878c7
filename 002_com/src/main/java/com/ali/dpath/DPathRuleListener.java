package com.ali.dpath;

/** Told the routing rules, as JSON, when they change. */
public interface DPathRuleListener {

    void onChanged(String ruleJson);
}
