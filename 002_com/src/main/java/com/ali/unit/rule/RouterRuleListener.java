package com.ali.unit.rule;

/**
 * Router 路由规则监听接口
 */
public interface RouterRuleListener {
    /**
     * 通知配置变更
     */
    void onChanged(String latestRule);
}
