package org.apache.flink.shaded.com.taobao.diamond.mq.client.impl;

import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Diamond config client's DiamondEnv (the config service of one environment,
 * which can't be reached here): the configs of the named environment, kept in memory in this JVM.
 * Envs of one name share their configs. A read answers at once, null when nothing was published; a
 * {@link #publish} tells the config's listeners, on their executor or on a notifier thread, and a
 * listener that fails is logged. Adding a listener tells it nothing.
 */
public class DiamondEnv {

    private static final Logger LOG = LoggerFactory.getLogger(DiamondEnv.class);
    private static final Map<String, Map<String, String>> CONFIGS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, List<ManagerListener>>> LISTENERS = new ConcurrentHashMap<>();
    private static final ExecutorService NOTIFIER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "diamond-notifier");
        thread.setDaemon(true);
        return thread;
    });

    private final String name;

    public DiamondEnv(String name) {
        this.name = name;
    }

    public String getConfig(String dataId, String group, long timeoutMs) {
        return CONFIGS.computeIfAbsent(name, n -> new ConcurrentHashMap<>()).get(key(dataId, group));
    }

    public void addListeners(String dataId, String group, List<ManagerListener> listeners) {
        listeners(dataId, group).addAll(listeners);
    }

    public void removeListener(String dataId, String group, ManagerListener listener) {
        listeners(dataId, group).remove(listener);
    }

    /** Sets the config's content (null removes it) and tells its listeners. */
    public void publish(String dataId, String group, String content) {
        Map<String, String> configs = CONFIGS.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
        if (content == null) {
            configs.remove(key(dataId, group));
        } else {
            configs.put(key(dataId, group), content);
        }
        for (ManagerListener listener : listeners(dataId, group)) {
            Runnable tell = () -> {
                try {
                    listener.receiveConfigInfo(content);
                } catch (Throwable t) {
                    LOG.warn("A listener of {} {} failed", dataId, group, t);
                }
            };
            if (listener.getExecutor() != null) {
                listener.getExecutor().execute(tell);
            } else {
                NOTIFIER.execute(tell);
            }
        }
    }

    private List<ManagerListener> listeners(String dataId, String group) {
        return LISTENERS.computeIfAbsent(name, n -> new ConcurrentHashMap<>())
                .computeIfAbsent(key(dataId, group), k -> new CopyOnWriteArrayList<>());
    }

    private static String key(String dataId, String group) {
        return group + "/" + dataId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DiamondEnv && name.equals(((DiamondEnv) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return "DiamondEnv[" + name + "]";
    }
}
