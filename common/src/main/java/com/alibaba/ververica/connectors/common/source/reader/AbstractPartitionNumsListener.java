/*
 * Polls the source's partition count on a background thread and raises a flag once it differs from
 * the count recorded at start. A subclass records the starting count with setInitPartitionCount
 * before initPartitionNumsListener starts the poll. The first check runs ten seconds later and
 * then repeats at that interval. The reading thread checks isPartitionChanged, and
 * destroyPartitionNumsListener stops the poll thread.
 */
package com.alibaba.ververica.connectors.common.source.reader;

import org.apache.flink.util.concurrent.ExecutorThreadFactory;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Watches, while a reader runs, whether the partition count of its source moves away from the first one. */
public abstract class AbstractPartitionNumsListener implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final long CHECK_INTERVAL_MS = 10_000L;

    private int initPartitionCount;
    /**
     * The poll thread writes this flag and the reader thread reads it, so it is volatile. The |=
     * keeps it true once set, even if the count later returns to the starting value.
     */
    private transient volatile boolean partitionChanged;
    private transient ScheduledExecutorService listener;

    protected void setInitPartitionCount(int initPartitionCount) {
        this.initPartitionCount = initPartitionCount;
    }

    /** The partition count the source has now. */
    public abstract int getPartitionsNums();

    public abstract String getReaderName();

    public void initPartitionNumsListener() {
        partitionChanged = false;
        listener = Executors.newSingleThreadScheduledExecutor(new ExecutorThreadFactory(getReaderName()));
        listener.scheduleWithFixedDelay(
                () -> partitionChanged |= getPartitionsNums() != initPartitionCount,
                CHECK_INTERVAL_MS,
                CHECK_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    public void destroyPartitionNumsListener() {
        if (listener != null) {
            listener.shutdownNow();
            listener = null;
        }
    }

    public boolean isPartitionChanged() {
        return partitionChanged;
    }
}
