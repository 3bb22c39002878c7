/*
 * Feeds hand-built rule strings into Router's static setters, so tests can simulate routing,
 * forbidden users and a unit switch without real configuration. The set-based overloads build a
 * route rule string from unit names and then pass it to Router.setTestData.
 */
package com.ali.unit.rule;

import java.util.Set;

/**
 *
 * @see Router
 *
 *
 */
public class RouterTestHelper {
    /**
     * 设置不能访问某个单元的用户在多写模式下的规则
     */
    public static void setForbiddenUserRule(String forbiddenUserRule) {
        Router.setForbiddenUserRule(forbiddenUserRule);
    }

    /**
     * 设置不能访问某个机房的用户在多写模式下的规则
     */
    public static void setForbiddenUserUpRule(String forbiddenUserUpRule) {
        Router.setForbiddenUserUpRule(forbiddenUserUpRule);
    }

    /**
     * 设置消息路由规则
     */
    public static void setRouteRule(String testRouteRule, String testCurrentUnit) {
        Router.setTestData(testRouteRule, testCurrentUnit);
    }

    /**
     * 设置无usernick的消息路由规则
     */
    public static void setTransferRouteRule(String transferRouteRule, String testCurrentUnit) {
        Router.setTransferRule(transferRouteRule, testCurrentUnit);
    }

    /**
     * 设置消息路由过程
     * 
     * @param testUnits 路由过程中的各个单元 
     * @param testCurrentUnit 设置当前单元
     */
    public static void setTestData(Set<String> testUnits, String testCurrentUnit) {
        // Defaults the unit database flag to true.
        setTestData(testUnits, testCurrentUnit, true);
    }

    /**
     * 设置消息路由过程
     * 
     * @param testUnits 路由过程中的各个单元 
     * @param testCurrentUnit 设置当前单元
     * @param isUnitDBUsed 设置单元化数据库是否可用
     */
    public static void setTestData(Set<String> testUnits, String testCurrentUnit, boolean isUnitDBUsed) {
        StringBuffer routeRule = new StringBuffer();
        for (String testUnit : testUnits) {
            if (testUnit.equals(testCurrentUnit)) {
                routeRule.append(testUnit + "{1}{127.0.0.1/32};");
            } else {
                routeRule.append(testUnit + "{55555}{127.0.0.1/32};");
            }
        }
        routeRule.append("unitdb:" + isUnitDBUsed);
        Router.setTestData(routeRule.toString(), testCurrentUnit);
    }
    
    /**
     * 设置单元切换过程中的监听器状态
     * 
     * @param newUnits 路由过程中的各个单元 
     * @param testCurrentUnit 设置当前单元
     * @param status 设置当前监听器状态
     */
    public static void setListenerStatus(Set<String> newUnits, String testCurrentUnit, RouterUnitsListener.STATUS status) {
        // Defaults the unit database flag to true.
        setListenerStatus(newUnits, testCurrentUnit, status, true);
    }
    
    /**
     * 设置单元切换过程中的监听器状态
     * 
     * @param newUnits 路由过程中的各个单元 
     * @param testCurrentUnit 设置当前单元
     * @param status 设置当前监听器状态
     * @param isUnitDBUsed 设置单元化数据库是否可用
     */
    public static void setListenerStatus(Set<String> newUnits, String testCurrentUnit, RouterUnitsListener.STATUS status, boolean isUnitDBUsed) {
        // BEGIN sets a forbidden-user rule that ends in the unit count (two units give
        // "11111,2222;2") and installs the same route rule that setTestData would build. Any other
        // status only clears the forbidden-user rule and leaves the last route rule in place.
        if (status == RouterUnitsListener.STATUS.BEGIN) {
            //模拟正在切换过程中, 部分用户不能访问此单元
            Router.setForbiddenUserRule("11111,2222;" + newUnits.size());
            //模拟正在切换过程中的路由规则
            StringBuffer routeRule = new StringBuffer();
            for (String testUnit : newUnits) {
                if (testUnit.equals(testCurrentUnit)) {
                    routeRule.append(testUnit + "{1}{127.0.0.1/32};");
                } else {
                    routeRule.append(testUnit + "{55555}{127.0.0.1/32};");
                }
            }
            routeRule.append("unitdb:" + isUnitDBUsed);
            Router.setTestData(routeRule.toString(), testCurrentUnit);
        } else {
            //无单元切换过程
            Router.setForbiddenUserRule(null);
        }
    }
}
