/*
 * Buffers Flink changelog rows by their table-store primary key and writes them to a wide-column
 * table in batches. invoke sends inserts and update-afters to column writes, and update-befores
 * and deletes to deletions. A later row for the same key replaces the pending change in PUT mode
 * or merges into it in UPDATE mode, so the buffer holds at most one change per key. sync() flushes
 * the buffer when the accepted-row count reaches the buffer size, when the batch timeout has
 * passed at the next row, at each checkpoint and at close. It splits the buffer into batch
 * requests, sent with retries through a client that is created lazily.
 */
package com.alibaba.ververica.connectors.ots.sink;

import com.alibaba.ververica.connectors.common.MetricUtils;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;
import com.alibaba.ververica.connectors.common.util.RetryUtils;
import com.alibaba.ververica.connectors.ots.OtsClientProvider;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alibaba.ververica.connectors.ots.util.OtsRowUtils;
import com.alicloud.openservices.tablestore.model.BatchWriteRowRequest;
import com.alicloud.openservices.tablestore.model.BatchWriteRowResponse;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyBuilder;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.RowChange;
import com.alicloud.openservices.tablestore.model.RowDeleteChange;
import com.alicloud.openservices.tablestore.model.RowPutChange;
import com.alicloud.openservices.tablestore.model.RowUpdateChange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.metrics.Gauge;
import org.apache.flink.metrics.Meter;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.FlinkRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtsSinkFunction extends RichSinkFunction<RowData> implements CheckpointedFunction {
	private static final long serialVersionUID = 2L;

	private static final Logger LOG = LoggerFactory.getLogger(OtsSinkFunction.class);

        private static final String DUPLICATE_RATIO = "dup_ratio";

	private final RowType rowType;

	private final OtsConnectionParam param;

	private final List<String> pkColumns;
	private final List<String> valueColumns;

	/**
	 * One pending change per primary key, relying on PrimaryKey equality; created in open, so
	 * invoke must not run before open.
	 */
	private transient Map<PrimaryKey, RowChange> buffer;

	private transient OtsClientProvider clientProvider = null;

	private transient DoubleGauge dupRatioGauge;

        private transient Meter outTps;
        private transient Meter outBps;
        private transient SimpleGauge latencyGauge;

	/**
	 * Counts accepted rows since the last flush, repeats of a key included, so it can exceed
	 * buffer.size(); compared with the buffer size and used for the duplicate ratio.
	 */
	private transient long inputCount = 0L;
	/**
	 * Number of changes already added to the batch request being filled in sync().
	 */
	private transient int currCount = 0;

	/**
	 * Time of the last flush; the timeout in outputDatas is measured from it, and open sets it
	 * first.
	 */
	private transient long lastOutputTime;
	private transient BatchWriteRowRequest batchWriteReq;

	public OtsSinkFunction(List<String> pkColumns, RowType rowType, OtsConnectionParam param) {
		this.rowType = rowType;
		this.param = param;
		this.pkColumns = pkColumns;
		// getValueColumnList reads param, rowType and pkColumns, so it must run after those three
		// assignments.
		this.valueColumns = getValueColumnList();
	}

	@VisibleForTesting
	void setOtsClientProvider(OtsClientProvider provider) {
		this.clientProvider = provider;
	}

	@Override
	public void open(Configuration configuration) {
		LOG.info("init ots client success, instance {} and table {}",
					param.getInstanceName(),
					param.getTableName());
		this.buffer = new HashMap<>();
		this.lastOutputTime = System.currentTimeMillis();

                this.outTps = MetricUtils.registerNumRecordsOutRate(getRuntimeContext());
		this.outBps = MetricUtils.registerNumBytesOutRate(getRuntimeContext(), "ots");
		this.latencyGauge = MetricUtils.registerCurrentSendTime(getRuntimeContext());
		// The gauge is registered under a subgroup named by getName(), that is "ots".
		this.dupRatioGauge =
                        getRuntimeContext().getMetricGroup().addGroup(this.getName()).gauge(DUPLICATE_RATIO, new DoubleGauge());
	}

	@Override
	public void invoke(RowData row, SinkFunction.Context context) throws Exception {
		switch (row.getRowKind()) {
			case INSERT:
			case UPDATE_AFTER:
				updateRowAddColumns(row);
				break;
			case UPDATE_BEFORE:
			case DELETE:
				updateRowDeleteColumns(row);
				break;
            default:
                throw new UnsupportedOperationException("Unsupported row kind: " + row.getRowKind());
		}
	}

	public void updateRowAddColumns(RowData row) {
		inputCount++;
		final PrimaryKey primaryKey = createPrimaryKey(row);
		// PUT builds a new RowPutChange that replaces any pending change for the key, so only the
		// latest row's non-null columns are written; UPDATE reuses the pending RowUpdateChange so
		// columns from successive rows for the key accumulate.
		switch (param.getOverwriteMode()) {
			case PUT:
				RowPutChange rowPutChange = new RowPutChange(param.getTableName(), primaryKey);
				updateRowChange(rowPutChange, row);
				buffer.put(primaryKey, rowPutChange);
				break;
			case UPDATE:
				if (!buffer.containsKey(primaryKey)) {
					RowUpdateChange rowUpdateChange = new RowUpdateChange(param.getTableName(), primaryKey);
					buffer.put(primaryKey, rowUpdateChange);
				}
				updateRowChange(buffer.get(primaryKey), row);
				break;
			default:
				break;
		}
		outputDatas();
	}

	private void updateRowDeleteColumns(RowData row) {
        // Ignored deletes are not counted and do not trigger the flush checks.
        if (param.isIgnoreDelete()) {
            return;
        }

		inputCount++;
		final PrimaryKey primaryKey = createPrimaryKey(row);
		// In PUT mode a delete replaces whatever is pending for the key with a whole-row delete;
		// otherwise only the attribute columns that are non-null in this row are deleted and the
		// row itself stays.
		if (param.getOverwriteMode() == OverwriteMode.PUT) {
			RowDeleteChange rowDeleteChange = new RowDeleteChange(param.getTableName(), primaryKey);
			buffer.put(primaryKey, rowDeleteChange);
		} else {
			if (!buffer.containsKey(primaryKey)) {
				RowUpdateChange rowUpdateChange = new RowUpdateChange(param.getTableName(), primaryKey);
				buffer.put(primaryKey, rowUpdateChange);
			}
			deleteRowChange(buffer.get(primaryKey), row);
		}
		outputDatas();
	}

	private void outputDatas() {
		if (inputCount >= param.getBufferSize()) {
			// Example: bufferSize 100 reached with 80 distinct keys gives (1 - 80/100) * 100 = 20
			// percent duplicates.
			dupRatioGauge.report((1-buffer.size() * 1.0 / inputCount) * 100);
			if (LOG.isDebugEnabled()) {
				LOG.debug("buffer: " + buffer.size() + ", inputCount:" + inputCount + ", duplicate ratio: " + (1-buffer.size() * 1.0 / inputCount) * 100);
			}
			sync();
		}

		// The timeout is checked only when a row arrives, so an idle sink flushes at the next
		// checkpoint or close; a sync above resets lastOutputTime, so this branch usually does not
		// fire right after it.
		if (System.currentTimeMillis() - lastOutputTime > param.getBatchWriteTimeoutMs()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("reach timeout: " + param.getBatchWriteTimeoutMs() + "ms, buffer=" + buffer.size());
			}
			sync();
		}
	}

	@Override
        public void snapshotState(FunctionSnapshotContext context) {
            // Flushing before the checkpoint completes means a failed write throws here and fails
            // the checkpoint.
            sync();
        }

	@Override
	public void initializeState(FunctionInitializationContext context) {
	}

	/**
	 * Splits the buffer into requests of at most batchSize changes. For example, 250 entries with
	 * batchSize 100 are sent as 100, 100 and 50. The final write sends the remainder and does
	 * nothing when the request is null. The buffer and inputCount are cleared after the loop
	 * once every write succeeded.
	 */
	private void sync() {
		long start = System.currentTimeMillis();
		for (Map.Entry<PrimaryKey, RowChange> entry : buffer.entrySet()) {
			if (batchWriteReq == null) {
				batchWriteReq = new BatchWriteRowRequest();
				currCount = 0;
			}

			batchWriteReq.addRowChange(entry.getValue());
			currCount += 1;

			if (currCount >= param.getBatchSize()) {
				batchWrite();
				batchWriteReq = null;
				currCount = 0;
			}
		}

		if (currCount >= 0) {
			batchWrite();
			batchWriteReq = null;
			currCount = 0;
		}
		long end = System.currentTimeMillis();

		// The null checks let sync run when open has not registered the metrics.
		if (latencyGauge != null) {
                    latencyGauge.report(end - start, buffer.size());
		}

                if (outTps != null) {
                    outTps.markEvent(buffer.size());
		}
                if (outBps != null) {
                    // Bytes are counted as 1000 per buffered change rather than measured.
                    outBps.markEvent(buffer.size() * 1000);
		}
		lastOutputTime = end;
		buffer.clear();
		inputCount = 0;
	}

	/**
	 * Retries use retryTimes and retryIntervalMs. An exception left after the retries is logged
	 * and thrown, so no checkpoint completes over rows that were not written.
	 */
	private void batchWrite() {
		if (batchWriteReq != null) {
			try {
				BatchWriteTask task = new BatchWriteTask(batchWriteReq);
				RetryUtils.executeWithRetry(task, param.getRetryTimes(), param.getRetryIntervalMs(), false);
			} catch (Exception e) {
				LOG.error("Batch write to ots table {} fail after retries", param.getTableName());
				throw new FlinkRuntimeException("Batch write to ots table " + param.getTableName() + " fail after retries", e);
			}
		}
	}

	@Override
	public void close() {
		try {
			if (null != buffer && !buffer.isEmpty()) {
				sync();
			}
		} finally {
			// In finally so the client is shut down even when the last flush throws.
			getClientProvider().shutdownAndSetNull();
			LOG.info("Close ots client success for table {}", param.getTableName());
		}
	}

	private void updateRowChange(RowChange rowChange, RowData row) {
		for (String valueName : this.valueColumns) {
			// A value column missing from the row type raises the attribute-key error instead of
			// reading index -1.
			int valueIndex = rowType.getFieldIndex(valueName);
			if (valueIndex == -1) {
				ErrorUtils.throwException(ConnectorErrors.INST.otsAttributeKeysError(param.getTableName(), valueName));
			}
			// update ignore null
			if (!row.isNullAt(valueIndex)) {
				switch (param.getOverwriteMode()) {
					case PUT:
						RowPutChange putChange = (RowPutChange) rowChange;
						putChange.addColumn(valueName, getColumnValue(valueIndex, row));
						break;
					case UPDATE:
						RowUpdateChange updateChange = (RowUpdateChange) rowChange;
						updateChange.put(valueName, getColumnValue(valueIndex, row));
						break;
					default:
						break;
				}
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("update ignore null value, name: {}, index: {}", valueName, valueIndex);
				}
			}
		}
	}

	private void deleteRowChange(RowChange rowChange, RowData row) {
		// The cast holds because this runs only outside PUT mode, where every buffered change is a
		// RowUpdateChange.
		RowUpdateChange updateChange = (RowUpdateChange) rowChange;
		for (String valueName : this.valueColumns) {
			int valueIndex = rowType.getFieldIndex(valueName);
			if (valueIndex == -1) {
				ErrorUtils.throwException(ConnectorErrors.INST.otsAttributeKeysError(param.getTableName(), valueName));
			}
			// delete ignore null
			if (!row.isNullAt(valueIndex)) {
				updateChange.deleteColumns(valueName);
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("delete ignore null value, name: {}, index: {}", valueName, valueIndex);
				}
			}
		}
	}

	private OtsClientProvider getClientProvider() {
		if (clientProvider == null) {
			// Created on first use unless a test injected a provider; close also calls this, so it
			// can create a client just to shut it down.
			clientProvider = OtsClientProvider.create(param);
		}

		return clientProvider;
	}

	@VisibleForTesting
	List<String> getValueColumnList() {
		List<String> columnList = param.getValueColumnList();
		// With no configured value columns, every row field except the primary-key columns is
		// written, e.g. fields (id, a, b) with key id give (a, b).
		if (columnList == null || columnList.isEmpty()) {
			columnList = rowType.getFieldNames();
			for (String key : pkColumns) {
				columnList.remove(key);
			}
		}
		return columnList;
	}

	private PrimaryKeyValue getPrimaryKeyValue(int i, RowData row) {
		return OtsRowUtils.getPrimaryKeyValue(rowType.getTypeAt(i), i, row);
	}

	private ColumnValue getColumnValue(int i, RowData row) {
		return OtsRowUtils.getColumnValue(rowType.getTypeAt(i), i, row);
	}

        public String getName() {
		return "ots";
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ": "
					+ param.getInstanceName() + "#" + param.getTableName();
	}

	/**
	 * Holds the last reported value; reads 0.0 before the first report.
	 */
	public static class DoubleGauge implements Gauge<Double> {
		private double value;

		void report(double value) {
			this.value = value;
		}

		@Override
		public Double getValue() {
			return this.value;
		}
	}

	public PrimaryKey createPrimaryKey(RowData row) {
		final PrimaryKeyBuilder keyBuilder = PrimaryKeyBuilder.createPrimaryKeyBuilder();
		// Key columns are added in pkColumns order; any failure converting a value is reported as
		// a null primary-key error.
		for (String pkName : pkColumns) {
			final int pkIndex = rowType.getFieldIndex(pkName);
			if (pkIndex == -1) {
				ErrorUtils.throwException(ConnectorErrors.INST.otsPrimaryKeyError(param.getTableName(), pkName));
			}

			try {
				keyBuilder.addPrimaryKeyColumn(pkName, getPrimaryKeyValue(pkIndex, row));
			} catch (Exception e) {
				ErrorUtils.throwException(ConnectorErrors.INST.otsPkIsNullError(param.getTableName(), pkName));
			}
		}
		return keyBuilder.build();
	}

	/**
	 * Inner class so call() can reach the outer getClientProvider(); it keeps its own request
	 * reference that call() may replace.
	 */
	private class BatchWriteTask implements Callable<BatchWriteRowResponse> {
		BatchWriteRowRequest batchWriteReq;

		public BatchWriteTask(BatchWriteRowRequest req) {
			this.batchWriteReq = req;
		}

		@Override
		public BatchWriteRowResponse call() {
			BatchWriteRowResponse result =
						getClientProvider().getClient().batchWriteRow(batchWriteReq);
			if (result.isAllSucceed()) {
				return result;
			} else {
				int failRows = result.getFailedRows().size();
				// Replacing the request with one holding only the failed rows, then throwing,
				// makes a retried call() resend just those rows.
				this.batchWriteReq =
                                    this.batchWriteReq.createRequestForRetry(result.getFailedRows());
				throw new FlinkRuntimeException("Batch write to ots fail rows count: " + failRows);
			}
		}
	}
}
