/*
 * Rule changes go through two static methods that hold the class lock: setRuleData and
 * replaceAppRule. replaceAppRule keeps every application's latest rule in APP_RULES and rebuilds a
 * whole new RuleData from all of them. It carries the current switch over and then swaps the
 * volatile reference. Readers call getRuleData once and read the returned instance's maps.
 */
package com.ali.dpath;

import com.ali.dpath.rule.AppRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The routing rules in force: the global switch, and the union of the subscribed applications'
 * rules as lookup maps. A change of an application's rule builds new maps and publishes them at
 * once, so readers, which take no lock, see either the old or the new rules whole.
 */
public class RuleData {

    /**
     * Latest rule per application name, in first-insertion order; a replaced rule keeps its place.
     * Only touched under the class lock.
     */
    private static final Map<String, AppRule> APP_RULES = new LinkedHashMap<>();
    /**
     * Volatile, so the instance a setter finishes building is seen whole by readers that take no
     * lock.
     */
    private static volatile RuleData ruleData = new RuleData();

    private volatile boolean enable;

    /**
     * Host id to environments in the order first listed; the set keeps an environment once even
     * when several applications list the same id in it.
     */
    final Map<String, Set<String>> id2Env = new HashMap<>();
    final Map<String, Set<String>> ip2Env = new HashMap<>();
    final Map<String, Set<String>> idGroup2Env = new HashMap<>();
    final Map<String, Set<String>> machineGroup2Env = new HashMap<>();
    /**
     * Each environment's applications, one entry per application, since an application's
     * environments are map keys; empty exactly when no application has an environment.
     */
    final Map<String, List<String>> env2Apps = new HashMap<>();
    /**
     * Only applications whose environment sets the value appear; a missing entry means unset.
     */
    final Map<String, Map<String, Boolean>> env2app2MsgFilterEnable = new HashMap<>();
    final Map<String, Map<String, Integer>> env2app2FailoverPolicy = new HashMap<>();
    final Map<String, Map<String, Map<String, Map<String, Object>>>> env2App2Attributes = new HashMap<>();

    public static RuleData getRuleData() {
        return ruleData;
    }

    /** Puts the rules in force; null clears every rule and the switch. */
    public static synchronized void setRuleData(RuleData data) {
        // Null also forgets every application rule and turns the switch off, as a new instance
        // starts with enable false.
        if (data == null) {
            APP_RULES.clear();
            data = new RuleData();
        }
        ruleData = data;
    }

    /** Puts the application's rule in place of its last one; a rule without environments removes it. */
    public static synchronized void replaceAppRule(AppRule appRule) {
        // AppRule turns null envs into an empty map, so a rule sent without environments removes
        // the application.
        if (appRule.getEnvs().isEmpty()) {
            APP_RULES.remove(appRule.getAppName());
        } else {
            APP_RULES.put(appRule.getAppName(), appRule);
        }
        // Example: app A with env e1 ids [1] and app B with env e1 ids [1, 2] give id2Env {1=[e1],
        // 2=[e1]} and env2Apps {e1=[A, B]}.
        RuleData data = new RuleData();
        // Only the rules change here, so the switch of the rules in force is kept.
        data.enable = ruleData.enable;
        APP_RULES.values().forEach(data::add);
        // Published only once the maps are complete.
        ruleData = data;
    }

    private void add(AppRule appRule) {
        String app = appRule.getAppName();
        appRule.getEnvs().forEach((env, rule) -> {
            rule.getIds().forEach(id -> id2Env.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(env));
            rule.getIps().forEach(ip -> ip2Env.computeIfAbsent(ip, k -> new LinkedHashSet<>()).add(env));
            rule.getIdGroups().forEach(g -> idGroup2Env.computeIfAbsent(g, k -> new LinkedHashSet<>()).add(env));
            rule.getMachineGroups().forEach(g -> machineGroup2Env.computeIfAbsent(g, k -> new LinkedHashSet<>()).add(env));
            env2Apps.computeIfAbsent(env, k -> new ArrayList<>()).add(app);
            if (rule.getMsgFilterEnable() != null) {
                env2app2MsgFilterEnable.computeIfAbsent(env, k -> new HashMap<>()).put(app, rule.getMsgFilterEnable());
            }
            if (rule.getFailoverPolicy() != null) {
                env2app2FailoverPolicy.computeIfAbsent(env, k -> new HashMap<>()).put(app, rule.getFailoverPolicy());
            }
            if (rule.getAttributes() != null) {
                env2App2Attributes.computeIfAbsent(env, k -> new HashMap<>()).put(app, rule.getAttributes());
            }
        });
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Locks this instance, not the class lock the static setters hold.
     */
    public synchronized void setEnableSync(boolean enable) {
        this.enable = enable;
    }

    /** Whether no application has rules. */
    public boolean isEmpty() {
        return env2Apps.isEmpty();
    }

    public Map<String, Set<String>> getId2Env() {
        return id2Env;
    }

    public Map<String, Set<String>> getIp2Env() {
        return ip2Env;
    }

    public Map<String, Set<String>> getIdGroup2Env() {
        return idGroup2Env;
    }

    public Map<String, Set<String>> getMachineGroup2Env() {
        return machineGroup2Env;
    }

    public Map<String, List<String>> getEnv2Apps() {
        return env2Apps;
    }

    public Map<String, Map<String, Boolean>> getEnv2app2MsgFilterEnable() {
        return env2app2MsgFilterEnable;
    }

    public Map<String, Map<String, Integer>> getEnv2app2FailoverPolicy() {
        return env2app2FailoverPolicy;
    }

    public Map<String, Map<String, Map<String, Map<String, Object>>>> getEnv2App2Attributes() {
        return env2App2Attributes;
    }
}
