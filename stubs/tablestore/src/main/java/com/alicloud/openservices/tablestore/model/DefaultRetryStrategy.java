package com.alicloud.openservices.tablestore.model;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the table store SDK's DefaultRetryStrategy: retries until a time budget runs out.
 * The in-memory store answers at once, so it is only kept with the client's settings.
 */
public class DefaultRetryStrategy implements RetryStrategy {

    private final long timeout;
    private final TimeUnit unit;

    public DefaultRetryStrategy(long timeout, TimeUnit unit) {
        this.timeout = timeout;
        this.unit = unit;
    }
}
