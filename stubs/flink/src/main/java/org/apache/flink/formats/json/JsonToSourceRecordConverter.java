package org.apache.flink.formats.json;

import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.JsonParser;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.JsonNode;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.data.SourceRecord;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.BooleanType;
import org.apache.flink.table.types.logical.DoubleType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeFamily;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for JsonToSourceRecordConverter, a type that a vendor fork of Apache Flink adds: reads a
 * JSON object into a {@link SourceRecord} whose schema is inferred from the object itself. Strings
 * and nulls are STRING, integers BIGINT, other numbers DOUBLE, booleans BOOLEAN (all STRING with
 * primitiveAsString), objects ROW (or, flattened, one column per nested field named by its path,
 * "a.b"), arrays ARRAY of their elements' type (STRING when empty or mixed, DOUBLE for mixed
 * numbers). Anything but an object fails.
 */
public class JsonToSourceRecordConverter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ObjectPath tablePath;
    private final JsonToRowDataInSourceRecordConverters converters;
    private final boolean flattenNestedColumns;
    private final boolean primitiveAsString;

    /** The initial type and the fourth flag are not used: the callers give none. */
    public JsonToSourceRecordConverter(
            ObjectPath tablePath,
            RowType initialType,
            JsonToRowDataInSourceRecordConverters converters,
            boolean unused,
            boolean flattenNestedColumns,
            boolean primitiveAsString) {
        this.tablePath = tablePath;
        this.converters = converters;
        this.flattenNestedColumns = flattenNestedColumns;
        this.primitiveAsString = primitiveAsString;
    }

    /** Reads the JSON value that the parser stands on. */
    public SourceRecord convert(JsonParser root) throws IOException {
        JsonNode node = MAPPER.readTree(root);
        if (node == null || !node.isObject()) {
            throw new IOException("A JSON object is expected, but got: " + node);
        }
        if (flattenNestedColumns) {
            ObjectNode flat = MAPPER.createObjectNode();
            flatten("", node, flat);
            node = flat;
        }
        RowType rowType = (RowType) inferType(node);
        RowData row = (RowData) converters.createConverter(rowType).convert(node);
        return new SourceRecord(tablePath, SchemaSpec.newBuilder().fromRowType(rowType).build(), row);
    }

    private static void flatten(String path, JsonNode node, ObjectNode flat) {
        node.fields().forEachRemaining(field -> {
            if (field.getValue().isObject()) {
                flatten(path + field.getKey() + ".", field.getValue(), flat);
            } else {
                flat.set(path + field.getKey(), field.getValue());
            }
        });
    }

    private LogicalType inferType(JsonNode node) {
        if (node.isObject()) {
            List<RowType.RowField> fields = new ArrayList<>();
            node.fields().forEachRemaining(field ->
                    fields.add(new RowType.RowField(field.getKey(), inferType(field.getValue()))));
            return new RowType(fields);
        }
        if (node.isArray()) {
            LogicalType element = null;
            for (JsonNode value : node) {
                LogicalType type = inferType(value);
                if (element == null || element.equals(type)) {
                    element = type;
                } else if (element.is(LogicalTypeFamily.NUMERIC) && type.is(LogicalTypeFamily.NUMERIC)) {
                    element = new DoubleType();
                } else {
                    element = VarCharType.STRING_TYPE;
                }
            }
            return new ArrayType(element == null ? VarCharType.STRING_TYPE : element);
        }
        if (primitiveAsString || node.isTextual() || node.isNull()) {
            return VarCharType.STRING_TYPE;
        }
        if (node.isBoolean()) {
            return new BooleanType();
        }
        return node.isIntegralNumber() && node.canConvertToLong() ? new BigIntType() : new DoubleType();
    }
}
