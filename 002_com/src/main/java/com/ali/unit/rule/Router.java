package com.ali.unit.rule;

import com.ali.unit.rule.bean.UnitUserBO;
import com.ali.unit.rule.constant.RouterConstant;
import com.ali.unit.rule.util.SystemUtil;
import com.ali.unit.rule.util.UnitUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes users to units. A route rule lists each unit as "UNIT{users}{ip ranges}", separated by
 * ';' (a "unitdb:..." entry is left alone): the users are ids and modulo ranges (see {@link
 * UnitUtil#parseUnitUserRules}), the ip ranges CIDRs of the unit's hosts. The current unit is the
 * one given, or else the one whose ranges hold this host's ip; a user no rule covers belongs to
 * the center unit. The forbidden user rule, set while units change, is pushed to the forbidden
 * listeners.
 */
public class Router {

    private static final Pattern UNIT_RULE = Pattern.compile("\\s*([^{;]+?)\\s*\\{([^}]*)\\}\\{([^}]*)\\}\\s*");

    private static volatile RouteRule routeRule;
    private static volatile String transferRule;
    private static volatile String forbiddenUserRule;
    private static volatile String forbiddenUserUpRule;
    private static final List<RouterForbiddenListener> FORBIDDEN_LISTENERS = new CopyOnWriteArrayList<>();

    /** The units of the route rule, or null without one. */
    public static Set<String> getUnits() {
        RouteRule rule = routeRule;
        return rule == null ? null : rule.units;
    }

    public static String getCurrentUnit() {
        RouteRule rule = routeRule;
        return rule == null ? null : rule.currentUnit;
    }

    public static boolean isInCurrentUnit(long userId) {
        String currentUnit = getCurrentUnit();
        return currentUnit != null && currentUnit.equals(getUnitByUserId(userId));
    }

    public static String getUnitByUserId(long userId) {
        RouteRule rule = routeRule;
        if (rule != null) {
            for (String unit : rule.units) {
                if (UnitUtil.isUserIdInUnitUserBO(userId, rule.users, unit)) {
                    return unit;
                }
            }
        }
        return RouterConstant.CENTER_UNIT_NAME;
    }

    /** Registers the listener and tells it the forbidden user rule at once. */
    public static void registerForbiddenListener(RouterForbiddenListener listener) {
        FORBIDDEN_LISTENERS.add(listener);
        listener.onChanged(forbiddenUserRule);
    }

    public static void setForbiddenUserRule(String rule) {
        forbiddenUserRule = rule;
        for (RouterForbiddenListener listener : FORBIDDEN_LISTENERS) {
            listener.onChanged(rule);
        }
    }

    /** The users forbidden in the ranges of the host ("up" the route), kept beside the forbidden user rule. */
    public static void setForbiddenUserUpRule(String rule) {
        forbiddenUserUpRule = rule;
    }

    /** Routes by the rule, in the given current unit (or the host's, when null). */
    public static void setTestData(String rule, String currentUnit) {
        routeRule = RouteRule.parse(rule, currentUnit);
    }

    /** Keeps the rule of messages that carry no user, and routes in the given current unit. */
    public static void setTransferRule(String rule, String currentUnit) {
        transferRule = rule;
        RouteRule current = routeRule;
        routeRule = current == null
                ? RouteRule.parse(rule, currentUnit)
                : new RouteRule(current.units, current.users, current.ipTrees, currentUnit);
    }

    private static final class RouteRule {
        final Set<String> units;
        final UnitUserBO users;
        final Map<String, Map<String, Object>> ipTrees;
        final String currentUnit;

        RouteRule(Set<String> units, UnitUserBO users, Map<String, Map<String, Object>> ipTrees, String currentUnit) {
            this.units = units;
            this.users = users;
            this.ipTrees = ipTrees;
            this.currentUnit = currentUnit != null ? currentUnit : unitOfHost(ipTrees);
        }

        static RouteRule parse(String rule, String currentUnit) {
            UnitUserBO users = new UnitUserBO();
            Map<String, Map<String, Object>> ipTrees = new LinkedHashMap<>();
            for (String entry : rule.split(";")) {
                Matcher matcher = UNIT_RULE.matcher(entry);
                if (matcher.matches()) {
                    String unit = matcher.group(1);
                    UnitUtil.parseUnitUserRules(users, unit, matcher.group(2));
                    ipTrees.put(unit, matcher.group(3).trim().isEmpty() ? Collections.emptyMap()
                            : UnitUtil.parseUnitIPRulesToMap(UnitUtil.parseUnitIPRule(matcher.group(3))));
                }
            }
            return new RouteRule(Collections.unmodifiableSet(ipTrees.keySet()), users, ipTrees, currentUnit);
        }

        @SuppressWarnings("unchecked")
        private static String unitOfHost(Map<String, Map<String, Object>> ipTrees) {
            String[] octets = SystemUtil.getLocalIp().split("\\.");
            for (Map.Entry<String, Map<String, Object>> unit : ipTrees.entrySet()) {
                Map<String, Object> node = unit.getValue();
                for (String octet : octets) {
                    node = (Map<String, Object>) node.get(octet);
                    if (node == null) {
                        break;
                    }
                    if (node.isEmpty()) {
                        return unit.getKey();
                    }
                }
            }
            return null;
        }
    }
}
