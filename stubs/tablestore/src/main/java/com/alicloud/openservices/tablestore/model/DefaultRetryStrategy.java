package com.alicloud.openservices.tablestore.model;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the table store SDK's DefaultRetryStrategy: retries until a time budget runs out.
 * The in-memory store answers at once, so a client never retries.
 */
public class DefaultRetryStrategy implements RetryStrategy {

    public DefaultRetryStrategy(long timeout, TimeUnit unit) {}
}
