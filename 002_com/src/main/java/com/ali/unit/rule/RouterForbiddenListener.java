package com.ali.unit.rule;

/** Told the forbidden user rule, or null when there is none, whenever it is set. */
public interface RouterForbiddenListener {

    void onChanged(String forbiddenUserRule);
}
