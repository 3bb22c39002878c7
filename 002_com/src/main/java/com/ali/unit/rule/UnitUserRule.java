/*
 * Deprecated holder that maps one unit to its users, either as an explicit map keyed by user id or
 * as mod, min and max bounds; which form is filled depends on the constructor used.
 */
package com.ali.unit.rule;

import java.util.Map;

/**
 * 单元和单元用户之间的映射关系
 *
 * @deprecated 使用{@link com.ali.unit.rule.bean.UnitUserRangeBO} 代替
 */
@Deprecated
public class UnitUserRule {

    private String unitName;
    private Map<Long, String> userIds;
    private int mod;
    private int min;
    private int max;

    /**
     * In the map form, mod, min and max stay 0.
     */
    public UnitUserRule(String unitName, Map<Long, String> userIds) {
        this.unitName = unitName;
        this.userIds = userIds;
    }

    /**
     * In the range form, userIds stays null until setUserIds is called.
     */
    public UnitUserRule(String unitName, int mod, int min, int max) {
        this.unitName = unitName;
        this.mod = mod;
        this.min = min;
        this.max = max;
    }

    public String getUnitName() {
        return unitName;
    }

    public Map<Long, String> getUserIds() {
        return userIds;
    }

    /**
     * userIds is the only field that can change after construction.
     */
    public void setUserIds(Map<Long, String> userIds) {
        this.userIds = userIds;
    }

    public int getMod() {
        return mod;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("UnitUserRule{")
                .append("unitName='")
                .append(unitName).append('\'')
                .append(", userIds=")
                .append(userIds)
                .append(", mod=")
                .append(mod)
                .append(", min=")
                .append(min).append(", max=").append(max)
                .append('}')
                .toString();
    }
}
