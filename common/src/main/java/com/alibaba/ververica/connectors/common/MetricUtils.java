package com.alibaba.ververica.connectors.common;

import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.MeterView;

/** Registers the metrics that the sinks report. */
public class MetricUtils {

    /** Records written per second. */
    public static Meter registerNumRecordsOutRate(RuntimeContext context) {
        return context.getMetricGroup().meter("outTps", new MeterView(60));
    }

    /** Bytes written per second, in a group named after the connector. */
    public static Meter registerNumBytesOutRate(RuntimeContext context, String connectorType) {
        return context.getMetricGroup().addGroup(connectorType).meter("outBps", new MeterView(60));
    }

    /** Milliseconds that the last write took per record. */
    public static SimpleGauge registerCurrentSendTime(RuntimeContext context) {
        return context.getMetricGroup().gauge("currentSendTime", new SimpleGauge());
    }
}
