package org.apache.flink.shaded.com.alibaba.metrics.mq;

/** Stand-in for the metrics library's Metric. */
public interface Metric {}
