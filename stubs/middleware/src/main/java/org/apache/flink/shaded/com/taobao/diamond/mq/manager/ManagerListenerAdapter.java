package org.apache.flink.shaded.com.taobao.diamond.mq.manager;

import java.util.concurrent.Executor;

/** Stand-in for the Diamond config client's ManagerListenerAdapter: a listener told on the notifier thread. */
public abstract class ManagerListenerAdapter implements ManagerListener {

    @Override
    public Executor getExecutor() {
        return null;
    }
}
