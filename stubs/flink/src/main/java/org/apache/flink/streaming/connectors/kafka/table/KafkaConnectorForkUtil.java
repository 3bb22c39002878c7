package org.apache.flink.streaming.connectors.kafka.table;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.connector.kafka.sink.KafkaRecordSerializationSchema.KafkaSinkContext;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

/**
 * Stand-in for members that a vendor fork of Apache Flink adds to the Kafka connector's classes:
 * KafkaConnectorOptionsUtil's projections with explicit arguments, KafkaDynamicSink's field
 * getters and KafkaSinkContext's runtime context.
 */
public class KafkaConnectorForkUtil {

    /** A sink context that offers the runtime context of its task, as the fork's sink contexts do. */
    public interface RuntimeContextSinkContext extends KafkaSinkContext {
        Optional<RuntimeContext> getRuntimeContext();
    }

    /** The runtime context of the sink context; none for Apache Flink's own sink contexts. */
    public static Optional<?> getRuntimeContext(KafkaSinkContext context) {
        return context instanceof RuntimeContextSinkContext
                ? ((RuntimeContextSinkContext) context).getRuntimeContext()
                : Optional.empty();
    }

    /**
     * The positions of the key fields in the physical row, none without a key format. Unless
     * lenient, each key field must exist and start with the key prefix; lenient, a field that the
     * row lacks is left out.
     */
    public static int[] createKeyFormatProjection(
            boolean hasKeyFormat, List<String> keyFields, String keyPrefix, DataType physicalDataType,
            boolean lenient) {
        if (!hasKeyFormat) {
            return new int[0];
        }
        List<String> names = DataType.getFieldNames(physicalDataType);
        List<Integer> projection = new ArrayList<>();
        for (String keyField : keyFields) {
            int pos = names.indexOf(keyField);
            if (!lenient && (pos < 0 || (keyPrefix != null && !keyField.startsWith(keyPrefix)))) {
                throw new ValidationException(String.format(
                        "Key field '%s' is not a column of %s, or doesn't start with the key prefix '%s'.",
                        keyField, names, keyPrefix));
            }
            if (pos >= 0) {
                projection.add(pos);
            }
        }
        return projection.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The positions of the value fields in the physical row: all of them, or all but the key
     * fields. Unless lenient, ALL takes no key prefix and every value field starts with the value
     * prefix.
     */
    public static int[] createValueFormatProjection(
            KafkaConnectorOptions.ValueFieldsStrategy strategy, String valuePrefix, boolean hasKeyFormat,
            List<String> keyFields, String keyPrefix, DataType physicalDataType, boolean lenient) {
        List<String> names = DataType.getFieldNames(physicalDataType);
        int[] keyProjection = createKeyFormatProjection(hasKeyFormat, keyFields, keyPrefix, physicalDataType, lenient);
        int[] projection = IntStream.range(0, names.size())
                .filter(pos -> strategy == KafkaConnectorOptions.ValueFieldsStrategy.ALL
                        || IntStream.of(keyProjection).noneMatch(key -> key == pos))
                .toArray();
        if (!lenient) {
            if (strategy == KafkaConnectorOptions.ValueFieldsStrategy.ALL && keyPrefix != null) {
                throw new ValidationException("A key prefix is only allowed with the value fields strategy EXCEPT_KEY.");
            }
            for (int pos : projection) {
                if (valuePrefix != null && !names.get(pos).startsWith(valuePrefix)) {
                    throw new ValidationException(String.format(
                            "Value field '%s' doesn't start with the value prefix '%s'.", names.get(pos), valuePrefix));
                }
            }
        }
        return projection;
    }

    /** The getters of the projected fields. */
    public static RowData.FieldGetter[] getFieldGetters(List<LogicalType> physicalChildren, int[] projection) {
        return IntStream.of(projection)
                .mapToObj(pos -> RowData.createFieldGetter(physicalChildren.get(pos), pos))
                .toArray(RowData.FieldGetter[]::new);
    }
}
