package org.apache.flink.shaded.com.alibaba.metrics.mq;

/** Stand-in for the metrics library's Gauge: a metric read when asked. */
public interface Gauge<T> extends Metric {

    T getValue();
}
