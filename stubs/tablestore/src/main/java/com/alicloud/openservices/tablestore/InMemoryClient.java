package com.alicloud.openservices.tablestore;

import java.util.concurrent.ExecutorService;

/**
 * Part of the stand-in for the table store SDK: what the clients share. A client reaches the
 * in-memory store of its endpoint and instance, and fails once it has been shut down.
 */
abstract class InMemoryClient {

    private final InMemoryTablestore store;
    private final ExecutorService callbackExecutor;
    private volatile boolean shutdown;

    InMemoryClient(String endpoint, String instanceName, ExecutorService callbackExecutor) {
        this.store = InMemoryTablestore.of(endpoint, instanceName);
        this.callbackExecutor = callbackExecutor;
    }

    InMemoryTablestore store() {
        if (shutdown) {
            throw new ClientException("The client has been shut down");
        }
        return store;
    }

    ExecutorService callbackExecutor() {
        return callbackExecutor;
    }

    /** Shuts the client and its callback executor down. */
    public void shutdown() {
        shutdown = true;
        if (callbackExecutor != null) {
            callbackExecutor.shutdown();
        }
    }
}
