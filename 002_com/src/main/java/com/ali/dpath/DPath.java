/*
 * DPath is the static entry point for environment routing: it loads the global rule and per-app
 * rules from Diamond config, keeps them current, and answers environment lookups against the
 * resulting RuleData. When the class loads, it reads the dpath.group, dpath.id and dpath.id.group
 * system properties, then subscribes to the global rule and to the local app's rule. Each
 * subscription fetches the config once and then registers a listener for later pushes. Those
 * listeners update RuleData and call notifyRule, which sends the rule data as JSON to registered
 * DPathRuleListener instances on one background thread. resetConfigGroup moves every subscription
 * to another group, while envsOf and related getters read whatever RuleData currently holds.
 */
package com.ali.dpath;

import com.ali.dpath.util.DPathLogger;
import com.ali.dpath.util.HostUtil;
import com.ali.dpath.util.NamedThreadFactory;
import com.ali.dpath.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.taobao.middleware.logger.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;

/**
 * 灵骏自定义路由主入口
 */
public class DPath {
    /**
     * Diamond data id of the global rule; observeGlobalRuleConfig subscribes to it under the
     * current GROUP.
     */
    private static String DPATH_GLOBAL_ENV_RULE_DATA_ID = "com.ali.dpath.global";
    /**
     * Prefix of per-app data ids; the app name is appended, so app "order" reads data id
     * "com.ali.dpath.app.order".
     */
    private static String DPATH_APP_ENV_RULE_DATA_ID = "com.ali.dpath.app.";
    /**
     * Group used for every new subscription. It is volatile because resetConfigGroup changes it
     * under the class lock while other threads read it.
     */
    private volatile static String GROUP = "DEFAULT_GROUP";
    /**
     * Assigned during static init; DistinctAppRuleManagerListener compares it case-insensitively
     * with its own app name to decide whether a rule is the local one.
     */
    public static String APPNAME = "unknown";

    private static Logger logger = DPathLogger.logger();

    /**
     * Copy-on-write, so the notify thread can iterate it while registerRouterRuleListener adds
     * entries.
     */
    private static final CopyOnWriteArrayList<DPathRuleListener> ruleListeners = new CopyOnWriteArrayList<DPathRuleListener>();

    /**
     * Global listener per group, kept so resetConfigGroup can remove the one registered under the
     * old group.
     */
    private static Map<String, DistinctGlobalManagerListener> globalManagerListenerHashMap = new HashMap<String, DistinctGlobalManagerListener>();
    /**
     * An entry means the app is subscribed, and observeAppRuleConfig skips apps already present.
     * Each listener also stores the group it was registered under.
     */
    private static Map<String, DistinctAppRuleManagerListener> appRuleManagerListenerMap = new ConcurrentHashMap<String, DistinctAppRuleManagerListener>();

    /**
     * True while the local app (APPNAME) has a parsed rule; DistinctAppRuleManagerListener sets
     * it.
     */
    private static AtomicBoolean appConfigExistFlag = new AtomicBoolean(false);

    /**
     * A single thread, so notifications run one at a time in submission order and off the config
     * callback thread.
     */
    private static Executor executor = Executors.newFixedThreadPool(1, new NamedThreadFactory("dpath-notify-thread"));
    /**
     * Null unless dpath.id is set and non-empty; while null, envsOf skips the id rule for the
     * local environment.
     */
    private static String LOCALID = null;
    private static String LOCALIDGROUP = null;

    static {
        // An empty dpath.group value is ignored, so the default group stays in place.
        String tempGroup = System.getProperty("dpath.group");
        if (tempGroup != null && !tempGroup.isEmpty()) {
            GROUP = tempGroup;
        }

        // java启动参数
        String id = System.getProperty("dpath.id");
        // Read before the observers below run, because the listeners' first callbacks log
        // getLocalEnv, which uses LOCALID and LOCALIDGROUP.
        if (id != null && !id.isEmpty()) {
            LOCALID = id;
        }
        // java启动参数
        String idGroup = System.getProperty("dpath.id.group");
        if (idGroup != null && !idGroup.isEmpty()) {
            LOCALIDGROUP = idGroup;
        }

        // 加载环境路由规则
        observeGlobalRuleConfig();

        // Assigned before subscribeAppRule because the app listener's first callback compares its
        // app name with DPath.APPNAME to set the local config flag.
        APPNAME = HostUtil.getAppName();
        subscribeAppRule(APPNAME);

        // 输出日志
        StringBuilder sb = new StringBuilder();
        // Logs the identity values that environment matching uses for this process.
        sb.append("appName:").append(APPNAME).append(",id:").append(LOCALID)
                .append(",idGroup:").append(LOCALIDGROUP)
                .append(",group:").append(GROUP).append(",nodeGroup:").append(HostUtil.getNodeGroup());
        logger.info(sb.toString());
    }

    /**
     * Moves all subscriptions to a new group. It removes the old global listener and every app
     * listener, passes null to RuleData.setRuleData, then re-subscribes the global rule and the
     * same set of apps. Calling it with the current group returns immediately.
     */
    public static synchronized void resetConfigGroup(String group) {
        if(GROUP.equals(group)) {
            return;
        }
        String oldGroup = GROUP;
        GROUP = group;

        DistinctGlobalManagerListener globalManagerListener = globalManagerListenerHashMap.remove(oldGroup);
        if(globalManagerListener != null) {
            Diamond.removeListener(DPATH_GLOBAL_ENV_RULE_DATA_ID, oldGroup, globalManagerListener);
        }

        // The names are copied before clear() so the same apps can be re-subscribed afterwards.
        Set<String> appNameSet = new HashSet<String>(appRuleManagerListenerMap.keySet());
        for (Map.Entry<String, DistinctAppRuleManagerListener> entry : appRuleManagerListenerMap.entrySet()) {
            String app = entry.getKey();
            DistinctAppRuleManagerListener listener = entry.getValue();
            // Each listener is removed under the group stored in it, because GROUP already holds
            // the new value at this point.
            String appGroup = listener.getGroup();
            String appRuleDataId = DPATH_APP_ENV_RULE_DATA_ID + app;
            Diamond.removeListener(appRuleDataId, appGroup, listener);
        }
        // Without this clear, observeAppRuleConfig would find the old entries and skip the
        // re-subscription.
        appRuleManagerListenerMap.clear();
        RuleData.setRuleData(null);

        // The global rule is observed first under the new GROUP, then each app from the snapshot.
        observeGlobalRuleConfig();
        for (String app : appNameSet) {
            observeAppRuleConfig(app);
        }
    }

    /**
     * Calling this for an app that is already subscribed does nothing, because
     * observeAppRuleConfig returns early.
     */
    public static synchronized void subscribeAppRule(String appName) {
        if (appName == null || appName.isEmpty()) {
            throw new IllegalArgumentException("appName can't be null");
        }

        observeAppRuleConfig(appName);
    }

    /**
     * For a subscribed app, removes and detaches the listener, then feeds it a null config.
     * Passing an app that is not subscribed changes nothing.
     */
    public static synchronized void unSubscribeAppRule(String appName) {
        if (appName == null || appName.isEmpty()) {
            throw new IllegalArgumentException("appName can't be null");
        }

        DistinctAppRuleManagerListener listener = appRuleManagerListenerMap.remove(appName);
        if (listener != null) {
            String appRuleDataId = DPATH_APP_ENV_RULE_DATA_ID + appName;
            String appGroup = listener.getGroup();
            Diamond.removeListener(appRuleDataId, appGroup, listener);
            // A null config makes the listener store an empty AppRule for the app and notify rule
            // listeners.
            listener.receiveConfigInfo(null);
        }
    }

    /**
     * Fetches the current config once and applies it through the listener, then registers the
     * listener for pushes and records it. If the first fetch fails, the error is only logged and
     * the listener is still registered. If addListener throws, the app is not recorded, so a later
     * call tries again.
     */
    private static void observeAppRuleConfig(String appName) {
        try {
            if (appRuleManagerListenerMap.get(appName) != null) {
                return;
            }

            // The listener keeps the GROUP value from creation time, which is later used to remove
            // it.
            DistinctAppRuleManagerListener distinctManagerListener = new DistinctAppRuleManagerListener(appName, GROUP);
            String appRuleDataId = DPATH_APP_ENV_RULE_DATA_ID + appName;

            try {
                // 10000L is passed as the timeout argument of the one-off fetch.
                String rawConfig = Diamond.getConfig(appRuleDataId, GROUP, 10000L);
                distinctManagerListener.receiveConfigInfo(rawConfig);
            } catch (Throwable throwable) {
                logger.error("DPath", "", "Subscribe dpath config failed.", throwable);
            }

            Diamond.addListener(appRuleDataId, GROUP, distinctManagerListener);
            // Recorded only after addListener has succeeded.
            appRuleManagerListenerMap.put(appName, distinctManagerListener);
        } catch (Throwable t) {
            logger.error("DPath", "", "Subscribe dpath AppRuleConfig failed.", t);
        }

    }

    /**
     * Fetches and applies the global rule, then registers a listener under GROUP and records it by
     * group. Unlike the app variant, there is no already-subscribed check. Its only callers are
     * static init and resetConfigGroup, which runs after the old group's entry has been removed.
     */
    private static void observeGlobalRuleConfig() {
        try {
            DistinctGlobalManagerListener distinctManagerListener = new DistinctGlobalManagerListener();

            try {
                String rawConfig = Diamond.getConfig(DPATH_GLOBAL_ENV_RULE_DATA_ID, GROUP, 10000L);
                distinctManagerListener.receiveConfigInfo(rawConfig);
            } catch (Throwable throwable) {
                logger.error("DPath", "", "Subscribe dpath config failed.", throwable);
            }

            Diamond.addListener(DPATH_GLOBAL_ENV_RULE_DATA_ID, GROUP, distinctManagerListener);
            globalManagerListenerHashMap.put(GROUP, distinctManagerListener);
        } catch (Throwable t) {
            logger.error("DPath", "", "Subscribe dpath config failed.", t);
        }
    }

    /**
     * Both listeners call this after applying a change. RuleData is serialized inside the task, so
     * listeners receive the state at run time, not at the moment of the call.
     */
    static void notifyRule() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A failing listener is logged, and the loop carries on with the rest.
                for (DPathRuleListener listener : ruleListeners) {
                    try {
                        listener.onChanged(JSON.toJSONString(RuleData.getRuleData()));
                    } catch (Throwable t) {
                        logger.error("DPath", "", "Notify dpath rule listener failed.", t);
                    }
                }
            }
        });
    }

    /**
     * 判断多环境功能是否生效
     *
     * @return true 多环境生效，否则多环境不生效
     */
    public static boolean isEnable() {
        // Both conditions are required: the enable switch, which comes from the global rule, and
        // non-empty rule data.
        return RuleData.getRuleData().isEnable() && !RuleData.getRuleData().isEmpty();
    }

    /**
     * 获取本地环境，使用Java启动参数中的Id和NodeGroup计算
     *
     * @return 环境标识
     * @deprecated
     */
    @Deprecated
    public static String getLocalEnv() {
        // Returns the first element of envsOf for the local id group, id, host node group and host
        // IP.
        return envOf(LOCALIDGROUP, LOCALID, HostUtil.getNodeGroup(), HostUtil.getIp());
    }

    /**
     * 获取本地环境集合
     * @return 环境标识
     */
    public static Set<String> getLocalEnvs() {
        // Uses the host node group as the machine group argument.
        return envsOf(LOCALIDGROUP, LOCALID, HostUtil.getNodeGroup(), HostUtil.getIp());
    }


    /**
     * 如果env为null，获取本地环境
     *
     * @param env 上下文中环境Key
     * @return 环境标识
     */
    public static String getTargetEnv(String env) {
        // Any non-null value is returned as is, including an empty string; only null falls back to
        // the local environment.
        if (env != null) {
            return env;
        }

        return DPath.getLocalEnv();
    }

    /**
     * 用户判断当前环境是否启用消息环境隔离
     *
     * @param env 环境标识
     * @return true为过滤，false为不过滤
     * @deprecated
     */
    @Deprecated
    public static Boolean getMsgFilterEnable(String env) {
        // Uses the value of whichever app the env's map yields first. A null env is resolved
        // through getLocalEnv and looked up again.
        if (env != null) {
            Map<String, Boolean> app2MsgFilterEnable = RuleData.getRuleData().env2app2MsgFilterEnable.get(env);
            if (app2MsgFilterEnable == null || app2MsgFilterEnable.isEmpty()) {
                return false;
            }
            return app2MsgFilterEnable.values().iterator().next();
        }

        return getMsgFilterEnable(getLocalEnv());

    }

    /**
     * 用于判断当前环境下的应用是否启用消息环境隔离
     *
     * @param env 环境标识
     * @param app 环境下应用名
     * @return true为过滤，false为不过滤
     */
    public static Boolean getMsgFilterEnable(String env, String app) {
        // Returns false when the env has no map or the app is absent from it; otherwise it returns
        // the value stored for the app.
        if (env != null) {
            Map<String, Boolean> app2MsgFilterEnable = RuleData.getRuleData().env2app2MsgFilterEnable.get(env);
            if (app2MsgFilterEnable == null || !app2MsgFilterEnable.containsKey(app)) {
                return false;
            }
            return app2MsgFilterEnable.get(app);
        }

        return getMsgFilterEnable(getLocalEnv(), app);

    }

    /**
     * 判断环境包含应用
     */
    public static boolean envContainsApp(String env, String app) {
        // An env with no app list gives false.
        List<String> apps = RuleData.getRuleData().env2Apps.get(env);
        return apps != null && apps.contains(app);
    }


    /**
     * 获取当前环境容灾开关<br>
     *
     * @param env 环境标识
     * @return 0: 关闭容灾 <br>
     * 1: 打开容灾<br>
     * @deprecated
     */
    @Deprecated
    public static int getFailoverPolicy(String env) {
        // Uses the policy of the first app in iteration order. Any value other than exactly 1,
        // including null, maps to 0.
        Map<String, Integer> app2FailoverPolicy = RuleData.getRuleData().env2app2FailoverPolicy.get(env);
        if (app2FailoverPolicy == null || app2FailoverPolicy.isEmpty()) {
            return 0;
        }
        Integer failoverPolicy = app2FailoverPolicy.values().iterator().next();
        if (failoverPolicy == null || failoverPolicy.intValue() != 1) {
            return 0;
        }
        return 1;
    }

    /**
     * 获取当前环境和应用容灾开关<br>
     *
     * @param env 环境标识
     * @param app 环境下应用名
     * @return 0: 关闭容灾<br>
     * 1: 打开容灾<br>
     */
    public static int getFailoverPolicy(String env, String app) {
        // For example, a stored 2 gives 0 and a stored 1 gives 1; an app with no entry gives 0.
        Map<String, Integer> app2FailoverPolicy = RuleData.getRuleData().env2app2FailoverPolicy.get(env);
        if (app2FailoverPolicy == null || !app2FailoverPolicy.containsKey(app)) {
            return 0;
        }
        Integer failoverPolicy = app2FailoverPolicy.get(app);
        if (failoverPolicy == null || failoverPolicy.intValue() != 1) {
            return 0;
        }
        return 1;
    }


    /**
     * 环境配置数据监听器，RuleData发生变更时触发。<br>
     * 注意，调用此方法，立即触发数据推送
     */
    public static void registerRouterRuleListener(final DPathRuleListener listener) {
        // The listener is added before the first push is queued, so a notifyRule running
        // concurrently can also reach it. The first push runs on the notify thread after any tasks
        // queued earlier.
        ruleListeners.add(listener);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onChanged(JSON.toJSONString(RuleData.getRuleData()));
            }
        });

    }

    /**
     * 计算服务器IP所属环境
     *
     * @param machineGroup 机器组
     * @param ip           IP地址
     * @return 环境标识
     * @deprecated
     */
    @Deprecated
    public static String envOf(String machineGroup, String ip) {
        // Id and id group are null, so only the IP and machine group rules can match.
        return envOf(null, null, machineGroup, ip);
    }

    /**
     * 计算服务器IP所属环境
     *
     * @param idGroup      IDC隔离组
     * @param id           IDC分区
     * @param machineGroup 机器组
     * @param ip           IP地址
     * @return 环境标识
     * @deprecated
     */
    @Deprecated
    public static String envOf(String idGroup, String id, String machineGroup, String ip) {
        // When several environments match, the one returned depends on the set's iteration order.
        return envsOf(idGroup, id, machineGroup, ip).iterator().next();
    }

    /**
     * 计算服务器环境集合
     * @param idGroup IDC隔离组
     * @param id IDC分区
     * @param machineGroup 机器组
     * @param ip IP
     * @return 环境集合
     */
    public static Set<String> envsOf(String idGroup, String id, String machineGroup, String ip) {


        // Rules are tried in the order id, IP, id group, machine group. Empty arguments are
        // skipped, and a key mapped to an empty set falls through to the next rule. For example,
        // an id with no entry and an IP mapped to {envX} give {envX}. Callers receive the set
        // stored in RuleData.
        RuleData ruleData = RuleData.getRuleData();
        // Null or empty rule data yields the base environments.
        if(ruleData == null || ruleData.isEmpty()){
            return DPathConstants.BASE_ENVS;
        }
        if (!StringUtil.isEmpty(id)) {
            // 通过id规则计算匹配规则
            Set<String> envSet = ruleData.id2Env.get(id);
            if (envSet != null && envSet.size() > 0) {
                return envSet;    // 返回通过id规则匹配的环境标识集合
            }
        }
        if (!StringUtil.isEmpty(ip)) {
            // 通过ip规则计算匹配规则
            Set<String> envSet = ruleData.ip2Env.get(ip);
            if (envSet != null && envSet.size() > 0) {
                return envSet;    // 返回通过ip规则匹配的环境标识集合
            }
        }
        if (!StringUtil.isEmpty(idGroup)) {
            // 通过idGroup规则计算匹配规则
            Set<String> envSet = ruleData.idGroup2Env.get(idGroup);
            if (envSet != null && envSet.size() > 0) {
                return envSet; // 返回通过idGroup规则匹配的环境标识集合
            }
        }
        if (!StringUtil.isEmpty(machineGroup)) {
            // 通过machineGroup规则计算匹配规则
            Set<String> envSet = ruleData.machineGroup2Env.get(machineGroup);
            if (envSet != null && envSet.size() > 0) {
                return envSet; // 返回通过machineGroup规则匹配的环境标识集合
            }
        }

        // Reached when no rule matched.
        return DPathConstants.BASE_ENVS;
    }

    /**
     * 计算服务器环境集合
     * @param machineGroup 机器组
     * @param ip IP
     * @return 环境集合
     */
    public static Set<String> envsOf(String machineGroup, String ip) {
        return envsOf(null, null, machineGroup, ip);
    }


    public static boolean isLocalAppConfigExist() {
        return appConfigExistFlag.get();
    }

    public static void setLocalAppConfigExistFlag(boolean flag) {
        // After the call the value equals flag either way: if it already equals flag, the compare
        // fails and nothing changes.
        appConfigExistFlag.compareAndSet(!flag, flag);
    }


    /**
     * 获取应用某个插件的environment属性
     */
    public static Map<String, Object> getAppPluginAttributes(String env, String appName, String pluginName) {

        // Walks env, then app, then plugin. A missing level at any point gives an immutable empty
        // map; otherwise the stored map itself is returned.
        Map<String, Map<String, Map<String, Map<String, Object>>>> env2App2Attributes = RuleData.getRuleData().env2App2Attributes;

        Map<String, Map<String, Map<String, Object>>> appMap = env2App2Attributes.get(env);
        if (appMap == null) {
            return Collections.emptyMap();
        }

        Map<String, Map<String, Object>> appPluginMap = appMap.get(appName);
        if (appPluginMap == null) {
            return Collections.emptyMap();
        }

        Map<String, Object> pluginMap = appPluginMap.get(pluginName);
        if (pluginMap == null) {
            return Collections.emptyMap();
        }

        return pluginMap;

    }

    /**
     * 获取应用所有插件的environment属性
     */
    public static Map<String, Map<String, Object>> getAppAllPluginAttributes(String env, String appName) {

        // The same walk, stopping at the app level.
        Map<String, Map<String, Map<String, Map<String, Object>>>> env2App2Attributes = RuleData.getRuleData().env2App2Attributes;

        Map<String, Map<String, Map<String, Object>>> appMap = env2App2Attributes.get(env);
        if (appMap == null) {
            return Collections.emptyMap();
        }

        Map<String, Map<String, Object>> appPluginMap = appMap.get(appName);
        if (appPluginMap == null) {
            return Collections.emptyMap();
        }
        return appPluginMap;

    }

    /**
     * Looks up plugin attributes for the local environment and APPNAME.
     */
    public static Map<String, Object> getLocalPluginAttributes(String pluginName) {
        String env = getLocalEnv();
        return getAppPluginAttributes(env, APPNAME, pluginName);
    }

    /**
     * Uses the trimmed metaq_cid attribute of the local metaq plugin, and returns null when it is
     * blank. Without that attribute, it uses the local environment name, or null when that name is
     * "DPathBaseEnv".
     */
    public static String getLocalMetaqCidSuffix() {
        Map<String, Object> properties = getLocalPluginAttributes("metaq");
        String metaqCidSuffix = null;
        if (properties != null && !properties.isEmpty()) {
            metaqCidSuffix = (String) properties.get("metaq_cid");
        }

        // For example, no attribute with local env "daily" gives "daily", an attribute " x " gives
        // "x", and an attribute of spaces gives null.
        if (metaqCidSuffix == null) {
            String localEnv = DPath.getLocalEnv();
            return "DPathBaseEnv".equals(localEnv) ? null : localEnv;
        } else {
            metaqCidSuffix = metaqCidSuffix.trim();
            if (metaqCidSuffix.isEmpty()) {
                return null;
            } else {
                return metaqCidSuffix;
            }
        }
    }

    /**
     * 获取Local ID
     * @return LOCALID
     */
    public static String getLocalID() {
        return LOCALID;
    }

    /**
     * 设置Local ID
     */
    public static void setLocalID(String LocalID) {
        // Later environment lookups use the new value; existing subscriptions are not redone.
        DPath.LOCALID = LocalID;
    }
    /**
     * 获取Local IDGroup
     * @return LOCALIDGROUP
     */
    public static String getLocalIDGroup() {
        return LOCALIDGROUP;
    }

    /**
     * 设置Local IDGroup
     */
    public static void setLocalIDGroup(String LocalIDGroup) {
        // Like setLocalID, this affects only later lookups.
        DPath.LOCALIDGROUP = LocalIDGroup;
    }

}
