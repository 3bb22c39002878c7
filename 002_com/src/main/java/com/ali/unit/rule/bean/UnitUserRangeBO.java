/*
 * Serializable range rule that ties a unit name to mod, min and max bounds and takes the place of
 * UnitUserRule's range form. Fields are set once in the constructor and have no setters.
 */
package com.ali.unit.rule.bean;

import java.io.Serializable;

/**
 * 单元和单元用户取值范围之间的映射关系
 */
public class UnitUserRangeBO implements Serializable {

    private static final long serialVersionUID = 6327468325769060191L;

    private String unitName;
    /**
     * The bounds are boxed Long values, so any of them may be null, and unboxing one without a
     * check throws NullPointerException.
     */
    private Long mod;
    private Long min;
    private Long max;

    public UnitUserRangeBO(String unitName, Long mod, Long min, Long max) {
        this.unitName = unitName;
        this.mod = mod;
        this.min = min;
        this.max = max;
    }

    public String getUnitName() {
        return unitName;
    }

    public Long getMod() {
        return mod;
    }

    public Long getMin() {
        return min;
    }

    public Long getMax() {
        return max;
    }

    @Override
    public String toString() {
        // Prints under the "UnitUserRule{" label, in the same layout as that class but without
        // userIds.
        return new StringBuilder()
                .append("UnitUserRule{")
                .append("unitName='")
                .append(unitName).append('\'')
                .append(", mod=")
                .append(mod)
                .append(", min=")
                .append(min).append(", max=").append(max)
                .append('}')
                .toString();
    }
}
