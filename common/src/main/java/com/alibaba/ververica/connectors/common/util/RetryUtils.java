package com.alibaba.ververica.connectors.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.Callable;

/** Runs tasks again when they fail. */
public class RetryUtils {

    private static final Logger LOG = LoggerFactory.getLogger(RetryUtils.class);

    /**
     * Calls the task up to times times until it succeeds, waiting intervalMs between calls (doubled
     * after each call with exponentialBackoff), and throws the last failure.
     */
    public static <T> T executeWithRetry(
            Callable<T> task, int times, long intervalMs, boolean exponentialBackoff)
            throws Exception {
        long wait = intervalMs;
        for (int attempt = 1; ; attempt++) {
            try {
                return task.call();
            } catch (Exception e) {
                if (attempt >= times) {
                    LOG.error("Failed after {} attempts", attempt, e);
                    throw e;
                }
                LOG.warn("Attempt {} of {} failed, trying again in {} ms", attempt, times, wait, e);
                Thread.sleep(wait);
                if (exponentialBackoff) {
                    wait *= 2;
                }
            }
        }
    }
}
