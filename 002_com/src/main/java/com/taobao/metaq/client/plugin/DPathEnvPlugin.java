/*
 * Supplies the dpath variants of group renaming and message hooks, and reads the on/off state and
 * local environment name from MetaQDPathSwitch.
 */
package com.taobao.metaq.client.plugin;

import com.alibaba.rocketmq.client.hook.FilterMessageHook;
import com.alibaba.rocketmq.client.hook.SendMessageHook;
import com.taobao.metaq.client.dpath.DPathMessageFilter;
import com.taobao.metaq.client.dpath.DPathSendMessageHook;
import com.taobao.metaq.client.dpath.MetaQDPathSwitch;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;

import org.slf4j.Logger;

public class DPathEnvPlugin {

    public static Logger log = MetaQClientLoggerUtil.getClientLogger();

    public static boolean isWrapConsumer() {
        return MetaQDPathSwitch.isWrapConsumer();
    }

    public static String wrapperGroup(String group) {
        if (MetaQDPathSwitch.isWrapConsumer()) {
            // For example, group "G" with local env "E" becomes "CID_RMQ_SYS_G_E_dpath_metaq";
            // when wrapping is off, the group is returned unchanged.
            group = "CID_RMQ_SYS_" + group + '_' + MetaQDPathSwitch.getLocalEnv() + "_dpath_metaq";
        }
        return group;
    }

    public static SendMessageHook getSendMessageHook() {
        // Returns a new hook instance on each call.
        return new DPathSendMessageHook();
    }

    public static FilterMessageHook getFilterMessageHook() {
        return new DPathMessageFilter();
    }

}
