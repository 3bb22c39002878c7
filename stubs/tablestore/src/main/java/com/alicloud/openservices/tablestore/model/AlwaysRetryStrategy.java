package com.alicloud.openservices.tablestore.model;

/**
 * Stand-in for the table store SDK's AlwaysRetryStrategy: a fixed number of retries at a fixed
 * interval. The in-memory store answers at once, so it is only kept with the client's settings.
 */
public class AlwaysRetryStrategy implements RetryStrategy {

    private final int retries;
    private final long intervalMs;

    public AlwaysRetryStrategy(int retries, long intervalMs) {
        this.retries = retries;
        this.intervalMs = intervalMs;
    }
}
