package com.alicloud.openservices.tablestore.model;

/**
 * Stand-in for the table store SDK's AlwaysRetryStrategy: a fixed number of retries at a fixed
 * interval. The in-memory store answers at once, so a client never retries.
 */
public class AlwaysRetryStrategy implements RetryStrategy {

    public AlwaysRetryStrategy(int retries, long intervalMs) {}
}
