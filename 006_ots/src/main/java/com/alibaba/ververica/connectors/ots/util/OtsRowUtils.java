/*
 * Converts single fields between Flink RowData and Tablestore values, picking the conversion from
 * the Flink logical type root. getPrimaryKeyValue and getColumnValue read a field at a given index
 * into a key or attribute value for writing. deserializePrimaryValue and deserializeToInnerValue
 * go the other way, producing Flink's internal field objects. Primary keys accept only binary,
 * character and integer types; attribute columns also accept FLOAT, DOUBLE and BOOLEAN. recordMap
 * indexes the columns of a stream record by name so that callers can look them up per field.
 */
package com.alibaba.ververica.connectors.ots.util;

import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.RecordColumn;
import com.alicloud.openservices.tablestore.model.StreamRecord;

import java.util.HashMap;
import java.util.Map;

import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.logical.LogicalType;

/** Converter utils. */
public class OtsRowUtils {

    public static PrimaryKeyValue getPrimaryKeyValue(
            LogicalType t, int index, RowData rowData) {
        // A null key field never yields a value; it fails the whole conversion with a
        // RuntimeException.
        if (rowData.isNullAt(index)) {
            throw new RuntimeException("PK should not be null!");
        }
        switch (t.getTypeRoot()) {
            case BINARY:
            case VARBINARY:
                return PrimaryKeyValue.fromBinary(rowData.getBinary(index));
            case CHAR:
            case VARCHAR:
                return PrimaryKeyValue.fromString(rowData.getString(index).toString());
            case TINYINT:
                // Tablestore keys store integers only as long, so the narrower integer types are
                // widened, for example byte -5 becomes long -5.
                return PrimaryKeyValue.fromLong(rowData.getByte(index));
            case SMALLINT:
                return PrimaryKeyValue.fromLong(rowData.getShort(index));
            case INTEGER:
                return PrimaryKeyValue.fromLong(rowData.getInt(index));
            case BIGINT:
                return PrimaryKeyValue.fromLong(rowData.getLong(index));
            default:
                throw new IllegalArgumentException(
                        "OTS primary key only accept String, Integer, byte array types, but is "
                                + t);
        }
    }

    public static ColumnValue getColumnValue(
            LogicalType t, int index, RowData rowData) {
        // Callers must filter null fields before calling, since a null here throws instead of
        // producing an empty column value.
        if (rowData.isNullAt(index)) {
            throw new RuntimeException(
                    "Should check before. Value should not be null here!");
        }
        switch (t.getTypeRoot()) {
            case BINARY:
            case VARBINARY:
                return ColumnValue.fromBinary(rowData.getBinary(index));
            case CHAR:
            case VARCHAR:
                return ColumnValue.fromString(rowData.getString(index).toString());
            case TINYINT:
                return ColumnValue.fromLong(rowData.getByte(index));
            case SMALLINT:
                return ColumnValue.fromLong(rowData.getShort(index));
            case INTEGER:
                return ColumnValue.fromLong(rowData.getInt(index));
            case BIGINT:
                return ColumnValue.fromLong(rowData.getLong(index));
            case FLOAT:
                // FLOAT is widened to double because Tablestore columns hold only doubles; for
                // example 1.5f becomes 1.5.
                return ColumnValue.fromDouble(rowData.getFloat(index));
            case DOUBLE:
                return ColumnValue.fromDouble(rowData.getDouble(index));
            case BOOLEAN:
                return ColumnValue.fromBoolean(rowData.getBoolean(index));
            default:
                throw new IllegalArgumentException(
                        "OTS column type only accept String, Integer, Boolean, Double, Binary types, but is "
                                + t);
        }
    }

    /**
     * Reverses getPrimaryKeyValue for the same type. It returns byte[] for binary, StringData for
     * character types and boxed byte, short, int or long for integer types, matching Flink's
     * internal row representation.
     */
    public static Object deserializePrimaryValue(PrimaryKeyValue value, LogicalType type) {
        switch (type.getTypeRoot()) {
            case BINARY:
            case VARBINARY:
                return value.asBinary();
            case CHAR:
            case VARCHAR:
                return StringData.fromString(value.asString());
            case TINYINT:
                // The narrowing cast keeps only the low bits, so a stored long 300 read as TINYINT
                // yields (byte) 300 = 44.
                return (byte) value.asLong();
            case SMALLINT:
                return (short) value.asLong();
            case INTEGER:
                return (int) value.asLong();
            case BIGINT:
                return value.asLong();
            default:
                throw new IllegalArgumentException(
                        "OTS primary key only accept String, Integer, byte array types, but is "
                                + type);
        }
    }

    /**
     * Reverses getColumnValue with the same type set, adding float, double and Boolean results to
     * those of deserializePrimaryValue.
     */
    public static Object deserializeToInnerValue(ColumnValue value, LogicalType type) {
        switch (type.getTypeRoot()) {
            case BINARY:
            case VARBINARY:
                return value.asBinary();
            case CHAR:
            case VARCHAR:
                return StringData.fromString(value.asString());
            case TINYINT:
                return (byte) value.asLong();
            case SMALLINT:
                return (short) value.asLong();
            case INTEGER:
                return (int) value.asLong();
            case BIGINT:
                return value.asLong();
            case FLOAT:
                // The double is narrowed to float for FLOAT fields, which can lose precision.
                return (float) value.asDouble();
            case DOUBLE:
                return value.asDouble();
            case BOOLEAN:
                return value.asBoolean();
            default:
                throw new IllegalArgumentException(
                        "OTS column type only accept String, Integer, Boolean, Double, Binary types, but is "
                                + type);
        }
    }

    /**
     * The map is sized to the column count up front. If two columns share a name, the later one in
     * the record replaces the earlier.
     */
    public static Map<String, RecordColumn> recordMap(StreamRecord record) {
        Map<String, RecordColumn> columnMap = new HashMap<>(record.getColumns().size());
        for (RecordColumn column : record.getColumns()) {
            columnMap.put(column.getColumn().getName(), column);
        }
        return columnMap;
    }
}
