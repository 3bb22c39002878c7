/*
 * Turns on second-environment support only when its hook classes can be loaded at class
 * initialisation. Group renaming then asks the SecondEnviroment class through reflection for this
 * host's project. The send and filter hooks are created reflectively on each request. When the
 * classes are absent, every method falls back to null or to the unchanged group.
 */
package com.taobao.metaq.client.plugin;

import com.alibaba.rocketmq.client.hook.FilterMessageHook;
import com.alibaba.rocketmq.client.hook.SendMessageHook;
import com.alibaba.rocketmq.common.MixAll;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;

import java.lang.reflect.Method;

import org.slf4j.Logger;

public class SecondEnvPlugin {
    public static Logger log = MetaQClientLoggerUtil.getClientLogger();

    /**
     * Becomes true only if both classes below load; if the second is missing, the feature stays
     * off.
     */
    private static boolean enabled = false;
    private static Class sendClass = null;
    private static Class filterClass = null;
    public static final String SELF = "SELF";

    static {
        try {
            sendClass = Class.forName("com.taobao.metaq.client.secondenv.SecondSendMessageHook");
            filterClass = Class.forName("com.taobao.metaq.client.secondenv.SecondMessageFilter");
            enabled = true;
            log.warn("enable metaq second enviroment.");
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * getProject is invoked statically with the local host and TRUE. A null project appends
     * "_SELF". A project that is not a base project is appended as well: for example, "G" with
     * project "p1" becomes "G_p1". Any reflection failure is logged and leaves the group
     * unchanged, because the suffix is appended only after both calls succeed.
     */
    public static String wrapperGroup(String group) {
        String finalGroup = group;
        if (isEnabled()) {
            try {
                Class clazz = Class.forName("com.taobao.metaq.client.secondenv.SecondEnviroment");
                Method method = clazz.getMethod("getProject", String.class, Boolean.class);
                String project = (String)method.invoke(clazz, MixAll.LOCALHOST, Boolean.TRUE);
                if (null == project) {
                    finalGroup += ("_" + SecondEnvPlugin.SELF);
                } else {
                    method = clazz.getMethod("isBaseProject", String.class);
                    boolean isBase = (Boolean)method.invoke(clazz, project);
                    if (!isBase) {
                        finalGroup += ("_" + project);
                    }
                }
            } catch (Exception e) {
                log.warn("wrapperGroup never expected", e);
            }
        }
        log.warn("client group is " + finalGroup);
        return finalGroup;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Creates a new instance through the no-argument constructor on every call. It returns null
     * when disabled or when instantiation fails.
     */
    public static SendMessageHook getSendMessageHook() {
        try {
            if (!isEnabled()) {
                return null;
            }
            return (SendMessageHook)sendClass.newInstance();
        } catch (Exception e) {
            log.error("getSendMessageHook never expected.", e);
        }
        return null;
    }

    public static FilterMessageHook getFilterMessageHook() {
        try {
            if (!isEnabled()) {
                return null;
            }
            return (FilterMessageHook)filterClass.newInstance();
        } catch (Exception e) {
            log.error("getFilterMessageHook never expected.", e);
        }
        return null;
    }
}
