package com.alicloud.openservices.tablestore;

import com.alicloud.openservices.tablestore.model.RetryStrategy;

/**
 * Stand-in for the table store SDK's ClientConfiguration: network settings of a client. The
 * in-memory store has no network, so they are only kept.
 */
public class ClientConfiguration {

    private int ioThreadCount;
    private int connectionTimeoutInMillisecond;
    private int socketTimeoutInMillisecond;
    private RetryStrategy retryStrategy;

    public void setIoThreadCount(int ioThreadCount) {
        this.ioThreadCount = ioThreadCount;
    }

    public void setConnectionTimeoutInMillisecond(int connectionTimeoutInMillisecond) {
        this.connectionTimeoutInMillisecond = connectionTimeoutInMillisecond;
    }

    public void setSocketTimeoutInMillisecond(int socketTimeoutInMillisecond) {
        this.socketTimeoutInMillisecond = socketTimeoutInMillisecond;
    }

    public void setRetryStrategy(RetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
    }
}
