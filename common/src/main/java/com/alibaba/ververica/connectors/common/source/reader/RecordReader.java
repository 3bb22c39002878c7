package com.alibaba.ververica.connectors.common.source.reader;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.core.io.InputSplit;

import java.io.IOException;
import java.io.Serializable;

/**
 * Reads the records of one input split, one at a time, and tells how far it got.
 *
 * @param <T> the type of the records
 * @param <CURSOR> the position in the split
 */
public interface RecordReader<T, CURSOR> extends Serializable {

    void open(InputSplit split, RuntimeContext context) throws IOException;

    /** Reads the next record; false when the split is finished. */
    boolean next() throws IOException, InterruptedException;

    /** The record that the last {@link #next()} read. */
    T getMessage();

    void close() throws IOException;

    /** Continues reading at the position, after {@link #open}. */
    void seek(CURSOR cursor);

    /** The position to continue at. */
    CURSOR getProgress();

    long getDelay();

    long getFetchedDelay();

    boolean isHeartBeat();

    long getWatermark();
}
