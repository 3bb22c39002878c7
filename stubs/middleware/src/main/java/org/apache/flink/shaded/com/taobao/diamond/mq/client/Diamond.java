package org.apache.flink.shaded.com.taobao.diamond.mq.client;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.impl.DiamondEnv;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;

import java.io.IOException;
import java.util.Collections;

/**
 * Stand-in for the Diamond config client's Diamond: the configs of the default environment, see
 * {@link DiamondEnv}. {@link #publish} sets a config, as the console would.
 */
public class Diamond {

    private static final DiamondEnv DEFAULT = new DiamondEnv("default");

    public static String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        return DEFAULT.getConfig(dataId, group, timeoutMs);
    }

    public static void addListener(String dataId, String group, ManagerListener listener) {
        DEFAULT.addListeners(dataId, group, Collections.singletonList(listener));
    }

    public static void removeListener(String dataId, String group, ManagerListener listener) {
        DEFAULT.removeListener(dataId, group, listener);
    }

    public static void publish(String dataId, String group, String content) {
        DEFAULT.publish(dataId, group, content);
    }
}
