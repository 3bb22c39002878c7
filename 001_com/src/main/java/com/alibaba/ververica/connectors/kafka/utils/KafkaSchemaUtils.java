package com.alibaba.ververica.connectors.kafka.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.types.AbstractDataType;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.DoubleType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeFamily;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.flink.table.types.utils.TypeConversions;

/** The schemas of Kafka catalog tables: merged from the records' schemas, then completed. */
public class KafkaSchemaUtils {

    /**
     * The table schema: the key columns first, then the other physical columns, then the Kafka
     * metadata columns (partition, offset, timestamp; read only), and the primary key, whose
     * columns are NOT NULL.
     */
    public static Schema generateKafkaSchemaForCatalog(
            Schema mergedSchema, LinkedHashSet<String> keyFieldNames, String[] primaryKeys) {
        Map<String, AbstractDataType<?>> columns = new LinkedHashMap<>();
        for (String keyField : keyFieldNames) {
            columns.put(keyField, null);
        }
        for (Schema.UnresolvedColumn column : mergedSchema.getColumns()) {
            columns.put(column.getName(), ((Schema.UnresolvedPhysicalColumn) column).getDataType());
        }
        Set<String> primaryKey = new HashSet<>(Arrays.asList(primaryKeys));
        Schema.Builder builder = Schema.newBuilder();
        columns.forEach((name, type) -> {
            if (type != null) {
                builder.column(name, primaryKey.contains(name) ? ((DataType) type).notNull() : type);
            }
        });
        builder.columnByMetadata("partition", DataTypes.INT(), true);
        builder.columnByMetadata("offset", DataTypes.BIGINT(), true);
        builder.columnByMetadata("timestamp", DataTypes.TIMESTAMP_LTZ(3), true);
        if (primaryKeys.length > 0) {
            builder.primaryKey(primaryKeys);
        }
        return builder.build();
    }

    /** Fails when a column name occurs twice, as when key and value prefixes don't tell them apart. */
    public static void checkFieldConflict(Schema schema) {
        Set<String> names = new HashSet<>();
        for (Schema.UnresolvedColumn column : schema.getColumns()) {
            if (!names.add(column.getName())) {
                throw new ValidationException(String.format(
                        "The column '%s' occurs twice: set key and value prefixes that tell key and value "
                                + "columns apart.", column.getName()));
            }
        }
    }

    /**
     * The columns of both schemas, in the order first seen; a column in both gets the type that
     * holds the values of both, see {@link #mergeType}.
     */
    public static Schema mergeSchema(Schema schema, Schema toMerge) {
        Map<String, LogicalType> columns = new LinkedHashMap<>();
        for (Schema source : Arrays.asList(schema, toMerge)) {
            for (Schema.UnresolvedColumn column : source.getColumns()) {
                LogicalType type = ((DataType) ((Schema.UnresolvedPhysicalColumn) column).getDataType()).getLogicalType();
                columns.merge(column.getName(), type, KafkaSchemaUtils::mergeType);
            }
        }
        Schema.Builder builder = Schema.newBuilder();
        columns.forEach((name, type) -> builder.column(name, TypeConversions.fromLogicalToDataType(type)));
        return builder.build();
    }

    /**
     * The same type stays; rows merge their fields and arrays their elements; two numbers become
     * DOUBLE; any other pair becomes STRING. The result is nullable.
     */
    static LogicalType mergeType(LogicalType left, LogicalType right) {
        if (left.copy(true).equals(right.copy(true))) {
            return left.copy(true);
        }
        if (left instanceof RowType && right instanceof RowType) {
            Map<String, LogicalType> fields = new LinkedHashMap<>();
            for (RowType row : Arrays.asList((RowType) left, (RowType) right)) {
                row.getFields().forEach(field -> fields.merge(field.getName(), field.getType(), KafkaSchemaUtils::mergeType));
            }
            List<RowType.RowField> merged = new ArrayList<>();
            fields.forEach((name, type) -> merged.add(new RowType.RowField(name, type)));
            return new RowType(merged);
        }
        if (left instanceof ArrayType && right instanceof ArrayType) {
            return new ArrayType(mergeType(((ArrayType) left).getElementType(), ((ArrayType) right).getElementType()));
        }
        if (left.is(LogicalTypeFamily.NUMERIC) && right.is(LogicalTypeFamily.NUMERIC)) {
            return new DoubleType();
        }
        return VarCharType.STRING_TYPE;
    }
}
