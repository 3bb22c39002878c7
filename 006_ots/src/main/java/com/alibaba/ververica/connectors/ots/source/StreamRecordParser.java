/*
 * Turns one Tablestore stream change record into a Flink GenericRowData laid out as the table's
 * declared columns followed by the requested metadata columns. The constructor captures field
 * names, field types and the delete and invalid-data flags once. extractStreamRecord fills each
 * column from the record's primary key, or else from a PUT attribute column of the same name, then
 * appends metadata taken from the record type and its sequence info. A null return means the
 * record was dropped, as an ignored delete or as unparseable data, so callers must check for it.
 */
package com.alibaba.ververica.connectors.ots.source;

import com.alibaba.ververica.connectors.ots.OtsMetadata;
import com.alibaba.ververica.connectors.ots.OtsOptions;
import com.alibaba.ververica.connectors.ots.util.OtsRowUtils;
import com.alicloud.openservices.tablestore.model.PrimaryKeyColumn;
import com.alicloud.openservices.tablestore.model.RecordColumn;
import com.alicloud.openservices.tablestore.model.StreamRecord;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given a opened ots stream, converts a record to a row of flink.
 */
public class StreamRecordParser implements Serializable {

    private static final long serialVersionUID = 1;

    private static final Logger LOG = LoggerFactory.getLogger(StreamRecordParser.class);

    private final List<String> allColumns;

    private final LogicalType[] columnsTypes;

    private final boolean ignoreDelete;

    private final boolean skipInvalidData;

    /**
     * Metadata keys requested by the table, written after the data columns in this order; any key
     * outside the four handled in extractStreamRecord makes every call throw.
     */
    private final List<String> metadataKeys;

    public StreamRecordParser(RowType rowType, Configuration params, List<String> metadataKeys) {
        allColumns = rowType.getFieldNames();
        ignoreDelete = params.getBoolean(OtsOptions.OPTIONAL_IGNORE_DELETE);
        skipInvalidData = params.getBoolean(OtsOptions.OPTIONAL_SKIP_INVALID);
        columnsTypes = new LogicalType[rowType.getFieldCount()];
        for (int i = 0; i < columnsTypes.length; i++) {
            columnsTypes[i] = rowType.getTypeAt(i);
        }

        this.metadataKeys = metadataKeys;
    }

    public GenericRowData extractStreamRecord(StreamRecord record) {
        // With ignore-delete enabled, a DELETE record yields null before any column is read, so
        // the row is skipped entirely.
        if (ignoreDelete
                && record.getRecordType() == StreamRecord.RecordType.DELETE) {
            return null;
        }

        // Arity is data columns plus metadata keys; for example 3 columns and 2 keys give 5
        // fields, with metadata at indexes 3 and 4.
        final GenericRowData resultRow =
                new GenericRowData(allColumns.size() + metadataKeys.size());
        for (int i = 0; i < resultRow.getArity(); i++) {
            resultRow.setField(i, null);
        }

        // Starts at -1 and is incremented before each use, so the first column lands at 0 and the
        // metadata loop continues where the column loop stopped.
        int colIdx = -1;

        Map<String, RecordColumn> recordColumnMap = OtsRowUtils.recordMap(record);
        for (String columnName : allColumns) {
            ++colIdx;

            // first check if column in primary key
            PrimaryKeyColumn primaryKeyColumn = record.getPrimaryKey().getPrimaryKeyColumn(columnName);
            // Primary key values take precedence over attribute columns with the same name and use
            // the primary-key conversion routine.
            if (null != primaryKeyColumn) {
                Object obj = OtsRowUtils.deserializePrimaryValue(primaryKeyColumn.getValue(), columnsTypes[colIdx]);
                resultRow.setField(colIdx, obj);
                continue;
            }
            RecordColumn column = recordColumnMap.get(columnName);
            // Columns absent from the record or of a non-PUT type keep the null set above.
            if (column != null
                    && column.getColumnType() == RecordColumn.ColumnType.PUT) {
                // only listen put event
                // delete event is ignored
                try {
                    Object obj = OtsRowUtils.deserializeToInnerValue(column.getColumn().getValue(), columnsTypes[colIdx]);
                    resultRow.setField(colIdx, obj);
                } catch (IllegalStateException e) {
                    LOG.error(String.format("Parse columnValue for %s failed, %s", column.getColumn().toString(), e));
                    // Only IllegalStateException from conversion is handled; with skip-invalid the
                    // whole record becomes null, otherwise the logged exception reaches the
                    // caller.
                    if (skipInvalidData) {
                        return null;
                    } else {
                        throw e;
                    }
                }
            }
        }

        // fill metadata
        for (String metadataKey : metadataKeys) {
            ++colIdx;
            // Type becomes the record type's enum name as string data, while timestamp, epoch and
            // row index are copied from the record's sequence info.
            if (metadataKey.equals(OtsMetadata.TYPE.getKey())) {
                // type
                resultRow.setField(colIdx, StringData.fromString(record.getRecordType().name()));
            } else if (metadataKey.equals(OtsMetadata.TIMESTAMP.getKey())) {
                // timestamp
                resultRow.setField(colIdx, record.getSequenceInfo().getTimestamp());
            } else if (metadataKey.equals(OtsMetadata.EPOCH.getKey())) {
                // epoch
                resultRow.setField(colIdx, record.getSequenceInfo().getEpoch());
            } else if (metadataKey.equals(OtsMetadata.ROW_INDEX.getKey())) {
                // row index
                resultRow.setField(colIdx, record.getSequenceInfo().getRowIndex());
            } else {
                // An unknown key fails the record with IllegalArgumentException instead of leaving
                // the field null.
                LOG.error(String.format("Not supported ots metadata key named %s", metadataKey));
                throw new IllegalArgumentException(String.format("Not supported ots metadata key named %s", metadataKey));
            }
        }

        return resultRow;
    }
}
