/*
 * Turns each Kafka record into a schema-aware SourceRecord by decoding the value with
 * valueDeserialization. When a key decoder or metadata converters are configured, it joins key,
 * value and metadata columns into one row, and the schema lists them in that order. When neither
 * is configured, the decoded value is emitted directly, with column names prefixed if valuePrefix
 * is set. The inner ConcatCollector keeps per-message state (key, original record, downstream
 * collector), which deserialize overwrites before every collect call. open must run before
 * deserialize because it builds the all-null key row used when a message carries no key.
 */
package org.apache.flink.streaming.connectors.kafka.table;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.flink.streaming.connectors.kafka.KafkaDeserializationSchema;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.data.ColumnSpec;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.data.SourceRecord;
import org.apache.flink.table.data.utils.JoinedRowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;

/** A {@link KafkaDeserializationSchema} that emits schema-aware {@link SourceRecord}s. */
public class DynamicEvolvingKafkaDeserializationSchema
        implements KafkaDeserializationSchema<SourceRecord> {
    private static final long serialVersionUID = 1L;

    private final @Nullable DeserializationSchema<RowData> keyDeserialization;

    private final DeserializationSchema<SourceRecord> valueDeserialization;

    private final TypeInformation<SourceRecord> outputTypeInfo;

    /**
     * All-null row with one field per key column; it stands in for a missing key so the joined row
     * keeps the arity the output schema expects.
     */
    private transient RowData emptyKey;

    private final RowType keyType;

    private final @Nullable String valuePrefix;

    /**
     * True only when at least one metadata converter was passed; together with a null
     * keyDeserialization it selects the fast path in deserialize.
     */
    private final boolean hasMetadata;

    /**
     * A single instance is reused for every message, with its transient fields reassigned per
     * call.
     */
    private final ConcatCollector collector;

    public DynamicEvolvingKafkaDeserializationSchema(
            @Nullable DeserializationSchema<RowData> keyDeserialization,
            DeserializationSchema<SourceRecord> valueDeserialization,
            DynamicKafkaDeserializationSchema.MetadataConverter[] metadataConverters,
            ObjectPath tablePath,
            RowType keyType,
            RowType metadataType,
            @Nullable String valuePrefix,
            TypeInformation<SourceRecord> outputTypeInfo) {
        this.keyDeserialization = keyDeserialization;
        this.valueDeserialization = valueDeserialization;
        this.outputTypeInfo = outputTypeInfo;
        this.keyType = keyType;
        this.valuePrefix = valuePrefix;
        this.hasMetadata = metadataConverters.length > 0;
        this.collector = new ConcatCollector(tablePath, keyType, metadataType, metadataConverters);
    }

    @Override
    public void open(DeserializationSchema.InitializationContext context) throws Exception {
        // Built here rather than in the constructor because the field is transient and is null
        // after the schema is deserialized on a task.
        this.emptyKey = new GenericRowData(this.keyType.getFieldCount());
        if (keyDeserialization != null) {
            keyDeserialization.open(context);
        }
        valueDeserialization.open(context);
    }

    @Override
    public boolean isEndOfStream(SourceRecord nextElement) {
        return false;
    }

    @Override
    public void deserialize(ConsumerRecord<byte[], byte[]> message, Collector<SourceRecord> out)
            throws Exception {
        SourceRecord valueRecord = valueDeserialization.deserialize(message.value());

        // Fast path: with valuePrefix "v_" and value columns id and name, the emitted schema has
        // v_id and v_name while the row itself is reused unchanged. A null value emits nothing.
        if (keyDeserialization == null && !hasMetadata) {
            // Add prefix for source record
            if (valueRecord != null && valuePrefix != null) {
                SchemaSpec.Builder builder = SchemaSpec.newBuilder();
                addPrefixForValueRecordColumn(builder, valueRecord.getSchema(), valuePrefix);
                out.collect(
                        new SourceRecord(
                                valueRecord.getTablePath(), builder.build(), valueRecord.getRow()));
            } else if (valueRecord != null) {
                out.collect(valueRecord);
            }
            return;
        }

        if (keyDeserialization != null) {
            // Without a key decoder the field is never assigned, so it stays null and concatAll
            // pads with emptyKey.
            collector.key = keyDeserialization.deserialize(message.key());
        }
        collector.outputCollector = out;
        // Kept so extractMetadata can hand the raw record to each metadata converter.
        collector.originMessage = message;
        collector.collect(valueRecord);
    }

    @Override
    public SourceRecord deserialize(ConsumerRecord<byte[], byte[]> record) throws Exception {
        // shouldn't be called
        throw new IllegalStateException("A collector is required for deserializing.");
    }

    @Override
    public TypeInformation<SourceRecord> getProducedType() {
        return this.outputTypeInfo;
    }

    private void addPrefixForValueRecordColumn(
            SchemaSpec.Builder builder, SchemaSpec valueSchema, String valuePrefix) {
        // Only names change; data types and column order are copied as they are.
        for (ColumnSpec column : valueSchema.getColumns()) {
            builder.column(valuePrefix + column.getName(), column.getDataType());
        }
    }

    private class ConcatCollector implements Collector<SourceRecord>, Serializable {
        private static final long serialVersionUID = 1L;

        private final ObjectPath tablePath;

        private final RowType keyType;

        private final RowType metadataType;

        private final DynamicKafkaDeserializationSchema.MetadataConverter[] converters;

        private transient ConsumerRecord<byte[], byte[]> originMessage;

        private transient RowData key;

        private transient Collector<SourceRecord> outputCollector;

        /** Schema for rows which only have the key part and the metadata part. */
        private final SchemaSpec schemaWithoutValue;

        public ConcatCollector(
                ObjectPath tablePath,
                RowType keyType,
                RowType metadataType,
                DynamicKafkaDeserializationSchema.MetadataConverter[] converters) {
            this.tablePath = tablePath;
            this.keyType = keyType;
            this.metadataType = metadataType;
            this.converters = converters;
            // Key columns followed by metadata columns; precomputed once because it is used for
            // every message whose value decodes to null.
            this.schemaWithoutValue =
                    SchemaSpec.newBuilder()
                            .fromRowType(this.keyType)
                            .fromRowType(this.metadataType)
                            .build();
        }

        @Override
        public void collect(SourceRecord valueRecord) {
            // Nothing is emitted when there is no key, no metadata and either no value or a value
            // with zero columns. A present key alone is enough to emit a row even when the value
            // is null.
            if (key == null
                    && (valueRecord == null || valueRecord.getSchema().getColumnCount() == 0)
                    && !hasMetadata) {
                return;
            }
            outputCollector.collect(concatAll(key == null ? emptyKey : key, valueRecord));
        }

        @Override
        public void close() {
            // nothing to do
        }

        private SourceRecord concatAll(RowData key, @Nullable SourceRecord value) {
            RowData metadata = extractMetadata();
            if (value != null) {
                SchemaSpec outputSchema = buildOutputSchema(value);
                // Nested joins give key fields, then value fields, then metadata fields, matching
                // buildOutputSchema. For example, 1 key, 3 value and 2 metadata columns give a
                // 6-field row: key at 0, value at 1–3, metadata at 4–5.
                RowData outputRow =
                        new JoinedRowData(new JoinedRowData(key, value.getRow()), metadata);
                return new SourceRecord(this.tablePath, outputSchema, outputRow);
            } else {
                return new SourceRecord(
                        this.tablePath, schemaWithoutValue, new JoinedRowData(key, metadata));
            }
        }

        private RowData extractMetadata() {
            // One converter per metadata field, read by position, so converters must have at least
            // as many entries as metadataType has fields.
            GenericRowData metadata = new GenericRowData(metadataType.getFieldCount());
            for (int i = 0; i < metadata.getArity(); i++) {
                metadata.setField(i, converters[i].read(originMessage));
            }
            return metadata;
        }

        private SchemaSpec buildOutputSchema(SourceRecord value) {
            SchemaSpec.Builder builder = SchemaSpec.newBuilder();
            // Only add prefix for the value part.
            builder.fromRowType(this.keyType);
            // Key and metadata columns keep their names; only the value columns get the prefix.
            if (valuePrefix == null) {
                builder.fromSchema(value.getSchema());
            } else {
                addPrefixForValueRecordColumn(builder, value.getSchema(), valuePrefix);
            }
            builder.fromRowType(this.metadataType);
            return builder.build();
        }
    }
}
