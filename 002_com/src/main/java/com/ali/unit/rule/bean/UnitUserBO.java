/*
 * Serializable value object carrying both ways of assigning users to units: a map from actual user
 * id to unit name, and a list of range rules. equals and hashCode compare both fields with
 * null-aware checks, so two instances match when each field is null in both or equal in both.
 */
package com.ali.unit.rule.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class UnitUserBO implements Serializable{

    private static final long serialVersionUID = 7835670233000703908L;

    private Map<Long, String> userActualIdUnitNameMap;
    private List<UnitUserRangeBO> userRangeList;

    public Map<Long, String> getUserActualIdUnitNameMap() {
        return userActualIdUnitNameMap;
    }

    public void setUserActualIdUnitNameMap(Map<Long, String> userActualIdUnitNameMap) {
        this.userActualIdUnitNameMap = userActualIdUnitNameMap;
    }

    public List<UnitUserRangeBO> getUserRangeList() {
        return userRangeList;
    }

    public void setUserRangeList(List<UnitUserRangeBO> userRangeList) {
        this.userRangeList = userRangeList;
    }

    @Override
    public String toString() {
        return "UnitUserBO{" +
                "userActualIdUnitNameMap=" + userActualIdUnitNameMap +
                ", userRangeList=" + userRangeList +
                '}';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnitUserBO that = (UnitUserBO) o;

        // List equality relies on UnitUserRangeBO's equals, which that class does not override, so
        // range lists match only when they hold the same instances.
        if (userActualIdUnitNameMap != null ? !userActualIdUnitNameMap.equals(that.userActualIdUnitNameMap) : that.userActualIdUnitNameMap != null)
            return false;
        return userRangeList != null ? userRangeList.equals(that.userRangeList) : that.userRangeList == null;

    }

    @Override
    public int hashCode() {
        int result = userActualIdUnitNameMap != null ? userActualIdUnitNameMap.hashCode() : 0;
        // Combines the two fields with the usual 31 multiplier, using the same fields that equals
        // compares.
        result = 31 * result + (userRangeList != null ? userRangeList.hashCode() : 0);
        return result;
    }
}
