package com.alicloud.openservices.tablestore;

import com.alicloud.openservices.tablestore.model.timeseries.TimeseriesTableRow;
import com.alicloud.openservices.tablestore.timeserieswriter.TimeseriesWriterResult;
import com.alicloud.openservices.tablestore.timeserieswriter.config.TimeseriesWriterConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Stand-in for the table store SDK's DefaultTableStoreTimeseriesWriter: writes rows into the
 * in-memory store on the executor. The per-row callback is not taken: the connector passes none,
 * and each row's outcome comes with the future.
 */
public class DefaultTableStoreTimeseriesWriter implements TableStoreTimeseriesWriter {

    private final AsyncTimeseriesClient client;
    private final ExecutorService executor;
    private final List<CompletableFuture<TimeseriesWriterResult>> pending = new ArrayList<>();
    private boolean closed;

    public DefaultTableStoreTimeseriesWriter(
            AsyncTimeseriesClient client,
            TimeseriesWriterConfig config,
            TableStoreCallback<TimeseriesTableRow, TimeseriesWriterResult> callback,
            ExecutorService executor) {
        // The config is ignored: each call is written on its own at once, with no batching, buffer
        // limit or flush interval as the SDK's writer applies.
        this.client = client;
        this.executor = executor;
    }

    @Override
    public synchronized Future<TimeseriesWriterResult> addTimeseriesRowChangeWithFuture(
            List<TimeseriesTableRow> rows) {
        if (closed) {
            throw new ClientException("The writer has been closed");
        }
        List<TimeseriesTableRow> copy = new ArrayList<>(rows);
        InMemoryTablestore store = client.store();
        CompletableFuture<TimeseriesWriterResult> future =
                CompletableFuture.supplyAsync(() -> store.writeTimeseries(copy), executor);
        pending.add(future);
        return future;
    }

    @Override
    public void flush() {
        CompletableFuture<?>[] futures;
        synchronized (this) {
            futures = pending.toArray(new CompletableFuture<?>[0]);
            pending.clear();
        }
        CompletableFuture.allOf(futures).exceptionally(e -> null).join();
    }

    @Override
    public void close() {
        flush();
        synchronized (this) {
            closed = true;
        }
        client.shutdown();
    }
}
