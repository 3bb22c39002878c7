package com.alibaba.ververica.connectors.common.precheck;

import java.util.concurrent.CompletableFuture;

/** Checks, before a job starts, that the system a source table reads from can be reached. */
public interface SourceConnectivityChecker extends AutoCloseable {

    /** Completes when the source is reachable; fails with the reason, or on timeout. */
    CompletableFuture<Void> checkConnectivity(long timeoutMs);

    @Override
    void close();
}
