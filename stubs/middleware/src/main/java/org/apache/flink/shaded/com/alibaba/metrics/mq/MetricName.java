package org.apache.flink.shaded.com.alibaba.metrics.mq;

import java.util.Objects;

/** Stand-in for the metrics library's MetricName: a dotted name. */
public class MetricName {

    private final String key;

    private MetricName(String key) {
        this.key = key;
    }

    public static MetricName build(String... parts) {
        return new MetricName(String.join(".", parts));
    }

    @Override
    public boolean equals(Object o) {
        // Unlike the library's MetricName, no tags or level take part here.
        return o instanceof MetricName && key.equals(((MetricName) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
