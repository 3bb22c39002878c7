/*
 * Routes each environment-specific request to the gray, second-environment or dpath plugin, and
 * the order of the checks sets the precedence. Gray environment wins for messages, topics, groups
 * and consume hooks. Send and filter hooks choose only between second environment and dpath.
 */
package com.taobao.metaq.client.plugin;

import com.alibaba.rocketmq.client.hook.ConsumeMessageHook;
import com.alibaba.rocketmq.client.hook.FilterMessageHook;
import com.alibaba.rocketmq.client.hook.SendMessageHook;
import com.alibaba.rocketmq.common.message.Message;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;

import org.slf4j.Logger;

public class EnvPlugin {

    public static Logger log = MetaQClientLoggerUtil.getClientLogger();

    /**
     * When the second environment is enabled, its hook is returned even if it comes back null;
     * dpath is used only otherwise.
     */
    public static SendMessageHook getEnvSendMessageHook() {
        if (SecondEnvPlugin.isEnabled()) {
            return SecondEnvPlugin.getSendMessageHook();
        } else {
            return DPathEnvPlugin.getSendMessageHook();
        }
    }

    /**
     * Returns null outside a gray environment, so callers must check for null before registering.
     */
    public static ConsumeMessageHook getEnvConsumeMessageHook() {
        if (GrayEnvPlugin.isGrayEnv()) {
            ConsumeMessageHook consumeMessageHook = GrayEnvPlugin.getConsumeMessageHook();
            if (null != consumeMessageHook) {
                return consumeMessageHook;
            }
        }
        return null;
    }

    public static FilterMessageHook getEnvFilterMessageHook() {
        if (SecondEnvPlugin.isEnabled()) {
            return SecondEnvPlugin.getFilterMessageHook();
        } else {
            return DPathEnvPlugin.getFilterMessageHook();
        }
    }

    public static Message wrapperMsg(Message msg) {
        //first gray env
        if (GrayEnvPlugin.isGrayEnv()) {
            return GrayEnvPlugin.wrapperMsg(msg);
        }
        return msg;
    }

    public static String wrapperTopic(String topic) {
        //first gray env
        if (GrayEnvPlugin.isGrayEnv()) {
            return GrayEnvPlugin.wrapperTopic(topic);
        }
        return topic;
    }

    /**
     * Gray environment is checked first, then dpath wrapping. SecondEnvPlugin is the final
     * fallback and itself returns the group unchanged when disabled, so at most one plugin renames
     * the group.
     */
    public static String wrapperGroup(String group) {
        //first gray env
        if (GrayEnvPlugin.isGrayEnv()) {
            return GrayEnvPlugin.wrapperGroup(group);
        }

        if(DPathEnvPlugin.isWrapConsumer()) {
            return DPathEnvPlugin.wrapperGroup(group);
        }

        return SecondEnvPlugin.wrapperGroup(group);
    }

    /**
     * 已经是灰度环境了
     */
    public static boolean isGrayEnv() {
        return GrayEnvPlugin.isGrayEnv();
    }
}
