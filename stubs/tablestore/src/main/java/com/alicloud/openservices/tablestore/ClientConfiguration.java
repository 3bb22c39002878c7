package com.alicloud.openservices.tablestore;

import com.alicloud.openservices.tablestore.model.RetryStrategy;

/**
 * Stand-in for the table store SDK's ClientConfiguration: network settings of a client. The
 * in-memory store has no network and answers at once, so the settings take no effect.
 */
public class ClientConfiguration {

    public void setIoThreadCount(int ioThreadCount) {}

    public void setConnectionTimeoutInMillisecond(int connectionTimeoutInMillisecond) {}

    public void setSocketTimeoutInMillisecond(int socketTimeoutInMillisecond) {}

    public void setRetryStrategy(RetryStrategy retryStrategy) {}
}
