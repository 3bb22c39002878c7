package org.apache.flink.shaded.com.alibaba.metrics.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the metrics library's MetricManager (whose reporting backend can't be had here): the
 * metrics of this JVM, by group, kept for whoever reads them.
 */
public class MetricManager {

    private static final Registry REGISTRY = new Registry();

    public static Registry getIMetricManager() {
        return REGISTRY;
    }

    public static void register(String group, MetricName name, Metric metric) {
        REGISTRY.groups.computeIfAbsent(group, g -> new ConcurrentHashMap<>()).put(name, metric);
    }

    /** The metrics by group. */
    public static class Registry {

        private final Map<String, Map<MetricName, Metric>> groups = new ConcurrentHashMap<>();

        /** The group's metrics, or null when it has none. */
        public Map<MetricName, Metric> getMetrics(String group) {
            return groups.get(group);
        }
    }
}
