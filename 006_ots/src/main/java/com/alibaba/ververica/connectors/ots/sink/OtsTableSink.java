/*
 * Table sink that gives Flink a sink function for a table-store table, choosing the wide-column or
 * timeseries writer from the configured storage type. A declared primary key is required and its
 * columns become the writer's key columns. UPDATE_BEFORE is dropped from the changelog mode, so
 * the writer receives only insert, update-after and delete rows.
 */
package com.alibaba.ververica.connectors.ots.sink;

import com.alibaba.ververica.connectors.common.exception.InvalidParamException;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.constraints.UniqueConstraint;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.types.RowKind;

public class OtsTableSink implements DynamicTableSink {
	private final OtsConnectionParam param;
	private final TableSchema schema;
	private final String sqlTable;

	public OtsTableSink(String sqlTable, TableSchema schema, OtsConnectionParam param) {
		this.schema = schema;
		this.param = param;
		this.sqlTable = sqlTable;
	}

	@Override
	public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
		final ChangelogMode.Builder builder = ChangelogMode.newBuilder();
		for (RowKind kind : requestedMode.getContainedKinds()) {
			// Only UPDATE_BEFORE is removed; a request holding all four kinds yields INSERT,
			// UPDATE_AFTER and DELETE.
			if (kind != RowKind.UPDATE_BEFORE) {
				builder.addContainedKind(kind);
			}
		}
		return builder.build();
	}

	@Override
	public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
		// Sink type by storage type
        RowType rowType = (RowType) schema.toPhysicalRowDataType().getLogicalType();
        // A table without a declared primary key fails here, before any writer is built.
        UniqueConstraint pk = schema.getPrimaryKey().orElseThrow(
                    () -> new InvalidParamException("OTS sink table primary key was not set."));

        // Any storage type other than WIDE_COLUMN goes to the timeseries writer.
        if (param.getStorageType() == StorageType.WIDE_COLUMN) {
			return SinkFunctionProvider.of(new OtsSinkFunction(pk.getColumns(), rowType, param));
		} else {
			return SinkFunctionProvider.of(new OtsTimeseriesSinkFunction(pk.getColumns(), rowType, param));
		}
	}

	@Override
	public DynamicTableSink copy() {
		// The copy shares the same schema and param objects.
		return new OtsTableSink(this.sqlTable, this.schema, this.param);
	}

	@Override
	public String asSummaryString() {
		return "OTS-Sink-" + sqlTable;
	}
}
