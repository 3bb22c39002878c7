/*
 * Buffers Flink insert and update-after rows as Tablestore timeseries rows and hands them in
 * batches to an asynchronous timeseries writer, keeping one future per submitted batch. invoke
 * passes rows to addRow, which submits the buffer once it reaches the batch size or the flush
 * timeout has passed. flushBufferToWriter then calls sync when forced, when the row count since
 * the last sync reaches the flush size, or on timeout. sync runs a retried task that flushes the
 * writer, waits on every pending future and resubmits failed rows, then reports metrics and resets
 * counters. Checkpoints and close force this path, and buffer, futureBuffer, inputCount and
 * lastOutputTime are shared state that open must set up before any row arrives.
 */
package com.alibaba.ververica.connectors.ots.sink;

import com.alibaba.ververica.connectors.common.MetricUtils;
import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;
import com.alibaba.ververica.connectors.common.util.RetryUtils;
import com.alibaba.ververica.connectors.ots.sink.timeseries.OtsTimeseriesSinkSchema;
import com.alibaba.ververica.connectors.ots.sink.timeseries.OtsTimeseriesWriterProvider;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alibaba.ververica.connectors.ots.util.OtsRowUtils;
import com.alicloud.openservices.tablestore.TableStoreException;
import com.alicloud.openservices.tablestore.TableStoreTimeseriesWriter;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.timeseries.TimeseriesKey;
import com.alicloud.openservices.tablestore.model.timeseries.TimeseriesRow;
import com.alicloud.openservices.tablestore.model.timeseries.TimeseriesTableRow;
import com.alicloud.openservices.tablestore.timeserieswriter.TimeseriesWriterResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.metrics.Gauge;
import org.apache.flink.metrics.Meter;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.table.data.MapData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.FlinkRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sink function for Tablestore TIMESERIES table.
 */
public class OtsTimeseriesSinkFunction extends RichSinkFunction<RowData> implements CheckpointedFunction {

    private static final long serialVersionUID = 2;

    private static final Logger LOG = LoggerFactory.getLogger(OtsTimeseriesSinkFunction.class);

    /**
     * Gauge name, registered under the group returned by getName(), for the value computed in
     * flushBufferToWriter.
     */
    private static final String DUPLICATE_RATIO = "dup_ratio";

    /**
     * Rows per submitted batch, rows since the last sync that force a sync, and milliseconds since
     * the last sync after which both a submit and a sync happen; setFlushThreshold may replace all
     * three.
     */
    private int defaultBatchSize;
    private int defaultFlushSize;
    private long defaultFlushWriteTimeoutMs;

    /**
     * Used to turn column names from the schema into field positions in each incoming RowData.
     */
    private final RowType rowType;

    // config of ots SDK
    private final OtsConnectionParam param;

    /**
     * Resolved once in the constructor; it supplies the measurement, datasource, timestamp, tag
     * and field columns read by addRow.
     */
    private final OtsTimeseriesSinkSchema timeseriesSchema;

    /**
     * Rows converted but not yet handed to the writer; futureBuffer holds the futures of batches
     * submitted since the last sync, which sync waits on and then clears.
     */
    private transient List<TimeseriesTableRow> buffer;
    private transient List<Future<TimeseriesWriterResult>> futureBuffer;
    /**
     * Stays null until getWriterProvider first needs it, unless a test injects one through
     * setOtsTimeseriesWriter.
     */
    private transient OtsTimeseriesWriterProvider writerProvider = null;

    // metric
    private transient Meter outTps;
    private transient Meter outBps;
    private transient SimpleGauge latencyGauge;
    private transient DoubleGauge dupRatioGauge;

    /**
     * Rows added since the last sync; submitting a batch does not reset it, so it drives the
     * flush-size check and the metric counts.
     */
    private transient long inputCount = 0;
    // The system time when the data was output the last time
    private transient long lastOutputTime;

    public OtsTimeseriesSinkFunction(
            List<String> pkColumns,
            RowType rowType,
            OtsConnectionParam param) {
        this.rowType = rowType;
        this.param = param;

        this.defaultBatchSize = 100;
        this.defaultFlushSize = 20000;
        this.defaultFlushWriteTimeoutMs = 15000L;

        // pkColumns and rowType are checked against the schema setting from the connection
        // parameters to find each role's column.
        this.timeseriesSchema = OtsTimeseriesSinkSchema.resolveTimeseriesSchema(pkColumns, rowType, param.getTimeseriesSchema());
    }

    @Override
    public void open(Configuration configuration) {
        LOG.info("init ots client success, instance {} and table {}", param.getInstanceName(), param.getTableName());

        buffer = new ArrayList<>();
        futureBuffer = new ArrayList<>();
        // Starting the clock at open means the first timeout is measured from task start, not from
        // the first row.
        lastOutputTime = System.currentTimeMillis();

        outTps = MetricUtils.registerNumRecordsOutRate(getRuntimeContext());
        outBps = MetricUtils.registerNumBytesOutRate(getRuntimeContext(), "ots");
        latencyGauge = MetricUtils.registerCurrentSendTime(getRuntimeContext());
        // The duplicate-ratio gauge sits in a subgroup named "ots" rather than at the top of the
        // operator's metric group.
        dupRatioGauge = getRuntimeContext()
                .getMetricGroup()
                .addGroup(getName())
                .gauge(DUPLICATE_RATIO, new DoubleGauge());
    }

    @Override
    public void invoke(RowData row, Context context) {
        // Inserts and new values of updates are buffered. Old values of updates and deletes are
        // logged and dropped.
        switch (row.getRowKind()) {
            case INSERT:
            case UPDATE_AFTER:
                addRow(row);
                break;
            case UPDATE_BEFORE:
            case DELETE:
                LOG.warn("Ignore delete in timeseries table");
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unsupported row kind: " + row.getRowKind()
                );
        }
    }

    public void addRow(RowData row) {
        inputCount++;
        // Tags are built first because they form part of the timeseries key together with
        // measurement and datasource.
        Map<String, String> tags = buildTimeseriesRowTags(row);

        TimeseriesKey timeseriesKey = new TimeseriesKey(
                row.getString(rowType.getFieldIndex(timeseriesSchema.getMeasurementColumn())).toString(),
                row.getString(rowType.getFieldIndex(timeseriesSchema.getDatasourceColumn())).toString(),
                tags);
        TimeseriesRow timeseriesRow = new TimeseriesRow(
                timeseriesKey,
                row.getLong(rowType.getFieldIndex(timeseriesSchema.getTimestampColumn())));

        for (String fieldColumn : timeseriesSchema.getFieldColumns()) {
            int valueIndex = rowType.getFieldIndex(fieldColumn);
            // Null field values are left out, so a stored row carries only its non-null fields and
            // may have no fields at all.
            if (row.isNullAt(valueIndex)) {
                continue;
            }
            timeseriesRow.addField(fieldColumn, getColumnValue(valueIndex, row));
        }

        TimeseriesTableRow rowInTable = new TimeseriesTableRow(timeseriesRow, param.getTableName());
        buffer.add(rowInTable);
        // With a batch size of 100, the 100th buffered row triggers a submit. lastOutputTime
        // changes only in sync, so once the timeout has passed, the next row submits the buffer
        // and, through the same timeout test, also syncs.
        if (buffer.size() >= defaultBatchSize || (System.currentTimeMillis() - lastOutputTime > defaultFlushWriteTimeoutMs)) {
            flushBufferToWriter(false);
        }
    }

    private Map<String, String> buildTimeseriesRowTags(RowData row) {
        Map<String, String> tags = new HashMap<>();
        for (RowType.RowField tagColumn : timeseriesSchema.getTagColumns()) {
            // A MAP tag column adds one tag per entry, with keys and values read as strings; any
            // other column adds one tag keyed by its own name. Because a HashMap is used, a
            // repeated key keeps the last value written.
            if (tagColumn.getType().getTypeRoot().equals(LogicalTypeRoot.MAP)) {
                MapData tagMap = row.getMap(rowType.getFieldIndex(tagColumn.getName()));

                for (int i = 0; i < tagMap.size(); i++) {
                    tags.put(
                            tagMap.keyArray().getString(i).toString(),
                            tagMap.valueArray().getString(i).toString());
                }
            } else {
                tags.put(
                        tagColumn.getName(),
                        row.getString(rowType.getFieldIndex(tagColumn.getName())).toString());
            }
        }
        return tags;
    }

    private void flushBufferToWriter(boolean forceFlushWriter) {
        // Reports the percentage of rows since the last sync that are not in this batch; for
        // example, inputCount 300 with 100 buffered rows gives (1 - 100/300) * 100 ≈ 66.7.
        dupRatioGauge.report((1 - buffer.size() * 1.0 / inputCount) * 100);
        Future<TimeseriesWriterResult> future = getWriterProvider().getClient().addTimeseriesRowChangeWithFuture(buffer);
        // The future is kept so sync can wait for this batch and check which of its rows failed.
        futureBuffer.add(future);
        buffer.clear();

        // forceFlushWriter is true for checkpoints and close; otherwise a sync happens only on row
        // count or timeout, and batches simply pile up as futures.
        if (forceFlushWriter ||
                (inputCount >= defaultFlushSize) || (System.currentTimeMillis() - lastOutputTime > defaultFlushWriteTimeoutMs)) {
            sync();
        }
    }

    @Override
    public void snapshotState(FunctionSnapshotContext context) {
        // Submits the buffered rows and blocks until every submitted batch has a result, so a
        // checkpoint completes only after those writes were attempted.
        flushBufferToWriter(true);
    }

    @Override
    public void initializeState(FunctionInitializationContext context) {}

    private void sync() {
        // The measured time covers the writer flush, the waits on all futures and any retries.
        long start = System.currentTimeMillis();
        writeTimeseriesData();
        long end = System.currentTimeMillis();

        if (LOG.isDebugEnabled()) {
            LOG.debug("reach timeout: " + param.getBatchWriteTimeoutMs() + "ms, " + "inputCount=" + inputCount);
        }
        if (latencyGauge != null) {
            // The buffer has been handed to the writer by now; inputCount holds the rows written
            // since the last sync.
            latencyGauge.report(end - start, inputCount);
        }
        if (outTps != null) {
            outTps.markEvent(inputCount);
        }
        if (outBps != null) {
            // Bytes are estimated as a fixed 1000 per row, not measured from the data.
            outBps.markEvent(inputCount * 1000L);
        }
        // Failures that outlast the retries were thrown above, so counters, the timer and the
        // pending futures are reset only after the writes succeeded.
        lastOutputTime = end;
        inputCount = 0;
        futureBuffer.clear();
    }

    private void writeTimeseriesData() {
        try {
            // One task instance is reused across retry attempts; it swaps its own future list for
            // the resubmitted failures, so each later attempt waits only on those rows.
            TimeseriesWriteDataTask task = new TimeseriesWriteDataTask(futureBuffer);
            RetryUtils.executeWithRetry(
                    task,
                    param.getRetryTimes(),
                    param.getRetryIntervalMs(),
                    false);
        } catch (Exception e) {
            LOG.error("Write timeseries data to ots table {} fail after retries", param.getTableName(), e);
            // Wrapping in FlinkRuntimeException fails the task, and sync's resets are skipped
            // because they come after this call.
            throw new FlinkRuntimeException("Write timeseries data to ots table " + param.getTableName() + " fail after retries", e);
        }
    }

    private OtsTimeseriesWriterProvider getWriterProvider() {
        if (writerProvider == null) {
            // Created on first use; the timeseries tests replace it before open through
            // setOtsTimeseriesWriter.
            writerProvider = OtsTimeseriesWriterProvider.create(param);
        }
        return writerProvider;
    }

    @Override
    public void close() {
        try {
            // buffer is null only when open never ran, and then there is nothing to flush.
            if (null != buffer) {
                flushBufferToWriter(true);
            }
        } finally {
            // Runs even when the final flush throws; if no provider exists yet, getWriterProvider
            // creates one first.
            getWriterProvider().shutdownAndSetNull();
            LOG.info("Close ots time series writer success for table {}", param.getTableName());
        }
    }

    // --------------------------------------------------------------------------------------------

    /**
     * For testing purpose.
     *
     * @param bufferSize     batch flush size
     * @param writeTimeoutMs flush timeout
     */
    @VisibleForTesting
    void setFlushThreshold(int bufferSize, long writeTimeoutMs) {
        // Emit immediately when record written
        this.defaultBatchSize = 1;

        // Emit only when writer flushes
        this.defaultFlushSize = bufferSize;
        this.defaultFlushWriteTimeoutMs = writeTimeoutMs;
    }

    @VisibleForTesting
    void setOtsTimeseriesWriter(OtsTimeseriesWriterProvider writerProvider) {
        this.writerProvider = writerProvider;
    }

    @VisibleForTesting
    public OtsTimeseriesSinkSchema getTimeseriesSchema() {
        return timeseriesSchema;
    }

    // --------------------------------------------------------------------------------------------
    // Utilities
    // --------------------------------------------------------------------------------------------

    private ColumnValue getColumnValue(int index, RowData row) {
        // OtsRowUtils picks the Tablestore value type from the field's logical type in rowType.
        return OtsRowUtils.getColumnValue(this.rowType.getTypeAt(index), index, row);
    }

    // --------------------------------------------------------------------------------------------
    // Named sink utilities
    // --------------------------------------------------------------------------------------------

    public String getName() {
        // Used as the metric subgroup name for the duplicate-ratio gauge.
        return "ots";
    }

    @Override
    public String toString() {
        // Renders as the simple class name, then the instance name and the table name joined by
        // "#".
        return getClass().getSimpleName() +
                ": " + param.getInstanceName() +
                "#" + param.getTableName();
    }

    // --------------------------------------------------------------------------------------------
    // Utilities
    // --------------------------------------------------------------------------------------------

    private class TimeseriesWriteDataTask implements Callable<TimeseriesWriterResult> {
        /**
         * Futures still to be checked by the next call; call replaces it with the futures of
         * resubmitted failed rows.
         */
        List<Future<TimeseriesWriterResult>> futureBuffer;

        public TimeseriesWriteDataTask(List<Future<TimeseriesWriterResult>> futureBuffer) {
            this.futureBuffer = futureBuffer;
        }

        @Override
        public TimeseriesWriterResult call() {
            try {
                // The writer is flushed first so the pending batches are sent before the loop
                // blocks on their futures.
                getWriterProvider().getClient().flush();
                List<Future<TimeseriesWriterResult>> failFutures = new ArrayList<>();
                int successCnt = 0;
                int failedCnt = 0;
                for (Future<TimeseriesWriterResult> future : futureBuffer) {
                    // Blocks until this batch has a result; an ExecutionException or an interrupt
                    // ends the attempt through the catch below.
                    TimeseriesWriterResult result = future.get();

                    successCnt += result.getSucceedRows().size();
                    if (!result.isAllSucceed()) {
                        failedCnt += result.getFailedRows().size();
                        List<TimeseriesTableRow> failedRows = new ArrayList<>();
                        for (TimeseriesWriterResult.TimeseriesRowChangeStatus failedRow : result.getFailedRows()) {
                            LOG.info(String.format(
                                    "Write timeseries data failed row: %s, error: %s",
                                    failedRow.getTimeseriesTableRow().getTimeseriesRow().toString(),
                                    failedRow.getException().toString()));
                            failedRows.add(failedRow.getTimeseriesTableRow());
                        }
                        // All failed rows of one result are resubmitted together as a single new
                        // batch, so a retry attempt waits on them alone.
                        Future<TimeseriesWriterResult> failFuture = getWriterProvider()
                                .getClient()
                                .addTimeseriesRowChangeWithFuture(failedRows);
                        failFutures.add(failFuture);
                    }
                }
                futureBuffer = failFutures;

                if (failedCnt != 0) {
                    LOG.warn(String.format(
                            "Write timeseries data failed, wait retry, success rows count: %d, failed rows count: %d",
                            successCnt, failedCnt));
                    // Throwing makes RetryUtils wait for the retry interval and call again, up to
                    // the configured retry count.
                    throw new FlinkRuntimeException("Write timeseries data failed: " + failedCnt);
                } else {
                    LOG.info(String.format("Write timeseries data succeed, success rows: %d", successCnt));
                }
                return null;
            } catch (TableStoreException e) {
                LOG.error("Write timeseries data with an exception", e);
                // On an auth failure, the client is requested again with both flags set before
                // rethrowing, so the next attempt uses that client.
                if (e.getErrorCode().equals("OTSAuthFailed")) {
                    getWriterProvider().getClient(true, true);
                }
                throw e;
            } catch (ExecutionException | InterruptedException e) {
                // Checked exceptions from future.get() are wrapped so call() can stay free of a
                // throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Gauge for reporting sink duplicate ratio.
     */
    public static class DoubleGauge implements Gauge<Double> {

        /**
         * Holds the last reported value; it reads 0 until the first report.
         */
        private double value;

        void report(double value) {
            this.value = value;
        }

        @Override
        public Double getValue() {
            return value;
        }
    }
}
