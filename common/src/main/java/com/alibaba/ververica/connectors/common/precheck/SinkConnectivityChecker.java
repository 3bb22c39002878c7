package com.alibaba.ververica.connectors.common.precheck;

import java.util.concurrent.CompletableFuture;

/** Checks, before a job starts, that the system a sink table writes to can be reached. */
public interface SinkConnectivityChecker extends AutoCloseable {

    /** Completes when the sink is reachable; fails with the reason, or on timeout. */
    CompletableFuture<Void> checkConnectivity(long timeoutMs);

    @Override
    void close();
}
