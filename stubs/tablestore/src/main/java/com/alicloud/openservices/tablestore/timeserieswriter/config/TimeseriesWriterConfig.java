package com.alicloud.openservices.tablestore.timeserieswriter.config;

/** Stand-in for the table store SDK's TimeseriesWriterConfig: settings of a time series writer. */
public class TimeseriesWriterConfig {

    public int getCallbackThreadCount() {
        return Runtime.getRuntime().availableProcessors() + 1;
    }

    public int getCallbackThreadPoolQueueSize() {
        return 1024;
    }
}
