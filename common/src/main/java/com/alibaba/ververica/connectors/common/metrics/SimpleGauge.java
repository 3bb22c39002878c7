package com.alibaba.ververica.connectors.common.metrics;

import org.apache.flink.metrics.Gauge;

/** A gauge showing the average of the last report: its value over its count. */
public class SimpleGauge implements Gauge<Double> {

    private volatile double value;

    public void report(long value, long count) {
        this.value = (double) value / count;
    }

    @Override
    public Double getValue() {
        return value;
    }
}
