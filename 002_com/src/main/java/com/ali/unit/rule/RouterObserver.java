/*
 * Callback contract notified with the full map of unit IP rules when they change.
 */
package com.ali.unit.rule;

import java.util.List;
import java.util.Map;

@Deprecated
public interface RouterObserver {
    /**
     * 单元化单机模式,单元化Ip配置发生变化的回调
     */
    public boolean onUnitIPRuleChanged( Map<String, List<String>> unitIpRules);


}
