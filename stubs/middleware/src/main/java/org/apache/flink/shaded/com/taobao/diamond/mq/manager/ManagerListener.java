package org.apache.flink.shaded.com.taobao.diamond.mq.manager;

import java.util.concurrent.Executor;

/** Stand-in for the Diamond config client's ManagerListener: told each new content of a config. */
public interface ManagerListener {

    /** Where the content is handed over, or null for the client's notifier thread. */
    Executor getExecutor();

    void receiveConfigInfo(String configInfo);
}
