/*
 * Serializes schema-evolving SinkRecords into Kafka ProducerRecords. For each schema id,
 * initSerializationCacheEntry fetches the SchemaSpec from the SchemaClient once and caches the
 * projected value type, key and value field getters, and metadata positions. serialize then
 * projects the row into key and value parts, encodes both, picks a partition and reads timestamp
 * and headers from metadata columns. open must run first: it opens the formats and partitioner and
 * creates the SchemaClient that filling the cache depends on. The cache holds at most
 * SCHEMA_CACHE_SIZE schema ids, and evicting one from the LRU value-type map removes it from the
 * other maps too.
 */
package org.apache.flink.streaming.connectors.kafka.table;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.serialization.SerializationSchema;
import org.apache.flink.connector.kafka.sink.KafkaPartitioner;
import org.apache.flink.connector.kafka.sink.KafkaRecordSerializationSchema;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.connector.Projection;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SchemaAwareSinkRecord;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.evolution.SchemaClient;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicEvolvingKafkaRecordSerializationSchema
        implements KafkaRecordSerializationSchema<SinkRecord> {
    private static final long serialVersionUID = 1L;

    private static final Logger LOG =
            LoggerFactory.getLogger(DynamicEvolvingKafkaRecordSerializationSchema.class);

    private final String topic;

    private final KafkaPartitioner<RowData> partitioner;

    private final boolean hasMetadata;

    /**
     * When set, DELETE and UPDATE_BEFORE rows become tombstones with a null value, and every other
     * row is sent as INSERT.
     */
    private final boolean upsertMode;

    /**
     * Set lazily by initSchemaClient during open. Before that it is null, so serialize fails: the
     * resulting exception is wrapped into an IllegalStateException by initSerializationCacheEntry.
     */
    private SchemaClient schemaClient;

    /**
     * The order of these keys fixes where metadata columns sit after the physical columns;
     * getMetadataPositions maps key index i to physical column count plus i.
     */
    private final List<String> metadataKeys;

    @Nullable private final SerializationSchema<RowData> keySerializationSchema;

    private final SerializationSchema<SchemaAwareSinkRecord> valueSerializationSchema;

    private final KafkaConnectorOptions.ValueFieldsStrategy valueFieldsStrategy;

    private final List<String> keyFields;

    @Nullable private final String valuePrefix;

    @Nullable private final String keyPrefix;

    private final EvolvingSerializationSchemaCache evolvingSerializationSchemaCache;

    /** Maximum number of schemas kept in the serialization cache. */
    protected static final int SCHEMA_CACHE_SIZE = 50;

    /**
     * Marker stored for writable metadata that was not declared; readMetadata turns it into a null
     * field.
     */
    private static final int METADATA_NOT_FOUND = -1;

    DynamicEvolvingKafkaRecordSerializationSchema(
            String topic,
            KafkaConnectorOptions.ValueFieldsStrategy valueFieldsStrategy,
            @Nullable String valuePrefix,
            @Nullable String keyPrefix,
            List<String> keyFields,
            @Nullable KafkaPartitioner<RowData> partitioner,
            @Nullable SerializationSchema<RowData> keySerializationSchema,
            SerializationSchema<SchemaAwareSinkRecord> valueSerializationSchema,
            boolean hasMetadata,
            List<String> metadataKeys,
            boolean upsertMode) {
        // Upsert needs a key format and key fields, since tombstones are only meaningful with a
        // key.
        if (upsertMode) {
            Preconditions.checkArgument(
                    keySerializationSchema != null && !keyFields.isEmpty(),
                    "Key must be set in upsert mode for serialization schema.");
        }
        this.topic = Preconditions.checkNotNull(topic);
        this.partitioner = partitioner;
        this.hasMetadata = hasMetadata;
        this.upsertMode = upsertMode;
        this.metadataKeys = metadataKeys;
        this.keySerializationSchema = keySerializationSchema;
        this.valueSerializationSchema = valueSerializationSchema;
        this.evolvingSerializationSchemaCache = new EvolvingSerializationSchemaCache();

        this.valueFieldsStrategy = valueFieldsStrategy;
        this.valuePrefix = valuePrefix;
        this.keyPrefix = keyPrefix;
        this.keyFields = keyFields;
    }

    @Override
    public ProducerRecord<byte[], byte[]> serialize(
            SinkRecord consumedRecord, KafkaSinkContext context, Long timestamp) {
        final byte[] valueSerialized;
        final byte[] keySerialized;
        // Every cache getter below uses this id, so the cache entry must be filled first, as the
        // next call does.
        int schemaId = consumedRecord.getSchemaId();
        initSerializationCacheEntry(consumedRecord);
        final RowData consumedRow = consumedRecord.getRow();

        // shortcut in case no input projection is required
        if (keySerializationSchema == null && !hasMetadata) {
            // Encoding value serialization
            valueSerialized =
                    valueSerializationSchema.serialize(
                            generateSchemaAwareSinkRecord(
                                    consumedRecord.getTablePath(),
                                    (RowType)
                                            evolvingSerializationSchemaCache
                                                    .getValueDataType(schemaId)
                                                    .getLogicalType(),
                                    schemaId,
                                    consumedRow));
            // Shortcut: the whole consumed row is the value, described by the cached value type,
            // with no key, timestamp or headers. A null partition leaves the choice to the
            // producer.
            return new ProducerRecord<>(
                    topic,
                    extractPartition(
                            consumedRow,
                            null,
                            valueSerialized,
                            context.getPartitionsForTopic(topic)),
                    null,
                    valueSerialized);
        }

        if (keySerializationSchema == null) {
            keySerialized = null;
        } else {
            // The key row is projected with the cached key getters and always marked INSERT,
            // whatever the input row kind.
            final RowData keyRow =
                    DynamicKafkaRecordSerializationSchema.createProjectedRow(
                            consumedRow,
                            RowKind.INSERT,
                            evolvingSerializationSchemaCache.getKeyFieldGetters(schemaId));
            keySerialized = keySerializationSchema.serialize(keyRow);
        }

        final RowKind kind = consumedRow.getRowKind();
        if (upsertMode) {
            // Retractions carry only the key; a null value is a Kafka tombstone.
            if (kind == RowKind.DELETE || kind == RowKind.UPDATE_BEFORE) {
                // transform the message as the tombstone message
                valueSerialized = null;
            } else {
                // make the message to be INSERT to be compliant with the INSERT-ONLY format
                final RowData valueRow =
                        DynamicKafkaRecordSerializationSchema.createProjectedRow(
                                consumedRow,
                                kind,
                                evolvingSerializationSchemaCache.getValueFieldGetters(schemaId));
                // The projected row first takes the input kind and is then forced to INSERT, so
                // the value format never sees UPDATE_AFTER.
                valueRow.setRowKind(RowKind.INSERT);
                valueSerialized =
                        valueSerializationSchema.serialize(
                                generateSchemaAwareSinkRecord(
                                        consumedRecord.getTablePath(),
                                        (RowType)
                                                evolvingSerializationSchemaCache
                                                        .getValueDataType(schemaId)
                                                        .getLogicalType(),
                                        schemaId,
                                        valueRow));
            }
        } else {
            // Outside upsert mode the projected value row keeps the input row kind.
            final RowData valueRow =
                    DynamicKafkaRecordSerializationSchema.createProjectedRow(
                            consumedRow,
                            kind,
                            evolvingSerializationSchemaCache.getValueFieldGetters(schemaId));
            valueSerialized =
                    valueSerializationSchema.serialize(
                            generateSchemaAwareSinkRecord(
                                    consumedRecord.getTablePath(),
                                    (RowType)
                                            evolvingSerializationSchemaCache
                                                    .getValueDataType(schemaId)
                                                    .getLogicalType(),
                                    schemaId,
                                    valueRow));
        }
        // Timestamp and headers come from metadata columns; each is null when metadata is disabled
        // or that key was not declared.
        return new ProducerRecord<>(
                topic,
                extractPartition(
                        consumedRow,
                        keySerialized,
                        valueSerialized,
                        context.getPartitionsForTopic(topic)),
                readMetadata(consumedRecord, KafkaDynamicSink.WritableMetadata.TIMESTAMP),
                keySerialized,
                valueSerialized,
                readMetadata(consumedRecord, KafkaDynamicSink.WritableMetadata.HEADERS));
    }

    @Override
    public void open(
            SerializationSchema.InitializationContext context, KafkaSinkContext sinkContext)
            throws Exception {
        if (keySerializationSchema != null) {
            keySerializationSchema.open(context);
        }
        valueSerializationSchema.open(context);
        if (partitioner != null) {
            partitioner.open(
                    sinkContext.getParallelInstanceId(),
                    sinkContext.getNumberOfParallelInstances());
        }
        // Created last, after the formats and partitioner are opened, and only on the first open.
        initSchemaClient(sinkContext);
    }

    private void initSchemaClient(KafkaSinkContext sinkContext) {
        if (schemaClient == null) {
            // Throws IllegalStateException when no runtime context can be obtained from the sink
            // context, which would leave serialize unusable.
            Preconditions.checkState(
                    KafkaConnectorForkUtil.getRuntimeContext(sinkContext).isPresent(),
                    "Cannot get runtime context from kafka sink context.");
            schemaClient = SchemaClient.of((RuntimeContext) KafkaConnectorForkUtil.getRuntimeContext(sinkContext).get());
        }
    }

    private void initSerializationCacheEntry(SinkRecord sinkRecord) {
        int schemaId = sinkRecord.getSchemaId();
        // The client is queried only on a cache miss, once per schema id until that id is evicted.
        if (!evolvingSerializationSchemaCache.contains(schemaId)) {
            try {
                SchemaSpec schemaSpec =
                        schemaClient.getSchemaSpec(sinkRecord.getTablePath(), schemaId);
                // Physical data type is expected.
                DataType physicalDataType = schemaSpec.toRowDataType();

                int[] keyProjection =
                        KafkaConnectorForkUtil.createKeyFormatProjection(
                                keySerializationSchema != null,
                                keyFields,
                                keyPrefix,
                                physicalDataType,
                                true);
                int[] valueProjection =
                        KafkaConnectorForkUtil.createValueFormatProjection(
                                valueFieldsStrategy,
                                valuePrefix,
                                keySerializationSchema != null,
                                keyFields,
                                keyPrefix,
                                physicalDataType,
                                true);

                // The stored value type is the physical row type narrowed to valueProjection. Key
                // getters are stored only when a key format exists, and metadata positions only
                // when metadata is enabled, so their getters return null otherwise.
                evolvingSerializationSchemaCache.addCache(
                        schemaId,
                        Projection.of(valueProjection).project(physicalDataType),
                        getFieldGettersFromDataType(physicalDataType, valueProjection),
                        keySerializationSchema != null
                                ? getFieldGettersFromDataType(physicalDataType, keyProjection)
                                : null,
                        hasMetadata ? getMetadataPositions(physicalDataType) : null);
            } catch (Exception e) {
                // Any failure while building the entry, including a schema-client error, is logged
                // with the schema id and rethrown as IllegalStateException.
                String errorMsg =
                        String.format(
                                "Fail to create the serializer for the schema %d.", schemaId);
                LOG.error(errorMsg, e);
                throw new IllegalStateException(errorMsg, e);
            }
        }
    }

    private Integer extractPartition(
            RowData consumedRow,
            @Nullable byte[] keySerialized,
            byte[] valueSerialized,
            int[] partitions) {
        // Without a partitioner the partition is null, so the producer picks it.
        if (partitioner != null) {
            return partitioner.partition(
                    consumedRow, keySerialized, valueSerialized, topic, partitions);
        }
        return null;
    }

    @VisibleForTesting
    protected EvolvingSerializationSchemaCache getEvolvingSerializationSchemaCache() {
        return this.evolvingSerializationSchemaCache;
    }

    // --------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    private <T> T readMetadata(SinkRecord sinkRecord, KafkaDynamicSink.WritableMetadata metadata) {
        // Positions are cached only when metadata is enabled, so this early return avoids reading
        // a missing array.
        if (!hasMetadata) {
            return null;
        }
        // The position array is indexed by WritableMetadata ordinal, matching the order
        // getMetadataPositions builds it in.
        int pos =
                evolvingSerializationSchemaCache.getMetadataPosition(sinkRecord.getSchemaId())[
                        metadata.ordinal()];
        // Negative means the metadata key was not declared, so the record gets a null timestamp or
        // headers.
        if (pos < 0) {
            return null;
        }
        return (T) metadata.converter.read(sinkRecord.getRow(), pos);
    }

    /**
     * Returns one getter per projected index, each typed by the physical child at that index.
     */
    static RowData.FieldGetter[] getFieldGettersFromDataType(
            DataType physicalDataType, int[] projection) {
        List<LogicalType> physicalChildren = physicalDataType.getLogicalType().getChildren();
        return KafkaConnectorForkUtil.getFieldGetters(physicalChildren, projection);
    }

    /**
     * Example: with 3 physical columns and two declared metadata keys, the first declared key maps
     * to 3, the second to 4, and undeclared WritableMetadata entries map to -1.
     */
    private int[] getMetadataPositions(DataType physicalDataType) {
        List<LogicalType> physicalChildren = physicalDataType.getLogicalType().getChildren();
        return Stream.of(KafkaDynamicSink.WritableMetadata.values())
                .mapToInt(
                        m -> {
                            int pos = this.metadataKeys.indexOf(m.key);
                            if (pos < 0) {
                                return METADATA_NOT_FOUND;
                            }
                            return physicalChildren.size() + pos;
                        })
                .toArray();
    }

    /**
     * A new SchemaSpec is built from the row type on every call, so the value format receives the
     * column layout along with the schema id.
     */
    private SchemaAwareSinkRecord generateSchemaAwareSinkRecord(
            ObjectPath tablePath, RowType rowType, int schemaId, RowData row) {
        return new SchemaAwareSinkRecord(
                tablePath, SchemaSpec.newBuilder().fromRowType(rowType).build(), schemaId, row);
    }

    /**
     * Used to cache the last used for each schema to avoid rebuilt the below object in performance
     * critical path.
     */
    protected static class EvolvingSerializationSchemaCache implements Serializable {
        private static final long serialVersionUID = 3737757423249510964L;

        /**
         * The only access-ordered map; contains checks it alone, and its evictions drive cleanup
         * of the other three maps.
         */
        private final LRUMap<Integer, DataType> valueDataTypeMap;

        /**
         * Plain maps without their own bound; they stay in step with valueDataTypeMap only through
         * the removal listener.
         */
        private final HashMap<Integer, RowData.FieldGetter[]> keyFieldGetterMap =
                new HashMap<>(SCHEMA_CACHE_SIZE);

        private final HashMap<Integer, RowData.FieldGetter[]> valueFieldGetterMap =
                new HashMap<>(SCHEMA_CACHE_SIZE);

        private final HashMap<Integer, int[]> metadataPositionMap =
                new HashMap<>(SCHEMA_CACHE_SIZE);

        EvolvingSerializationSchemaCache() {
            // The eviction listener drops the evicted id from the key-getter, value-getter and
            // metadata maps so no stale entries remain.
            this.valueDataTypeMap =
                    new LRUMap<>(
                            SCHEMA_CACHE_SIZE,
                            eldest -> {
                                keyFieldGetterMap.remove(eldest.getKey());
                                valueFieldGetterMap.remove(eldest.getKey());
                                metadataPositionMap.remove(eldest.getKey());
                            });
        }

        public boolean contains(int schemaId) {
            return valueDataTypeMap.containsKey(schemaId);
        }

        public void addCache(
                int schemaId,
                DataType valueDataType,
                RowData.FieldGetter[] valueFieldGetters,
                @Nullable RowData.FieldGetter[] keyFieldGetters,
                @Nullable int[] metadataPos) {
            // Putting the value type first may evict the least recently used id. The new id's
            // other entries are added afterwards, so they are never removed by that eviction.
            this.valueDataTypeMap.put(schemaId, valueDataType);
            this.valueFieldGetterMap.put(schemaId, valueFieldGetters);
            if (keyFieldGetters != null) {
                this.keyFieldGetterMap.put(schemaId, keyFieldGetters);
            }
            if (metadataPos != null) {
                this.metadataPositionMap.put(schemaId, metadataPos);
            }
        }

        /**
         * get on the access-ordered map marks this id as recently used, while containsKey in
         * contains does not. serialize reads this on every record, which keeps active schemas from
         * being evicted.
         */
        public DataType getValueDataType(int schemaId) {
            return this.valueDataTypeMap.get(schemaId);
        }

        public RowData.FieldGetter[] getValueFieldGetters(int schemaId) {
            return this.valueFieldGetterMap.get(schemaId);
        }

        @Nullable
        public RowData.FieldGetter[] getKeyFieldGetters(int schemaId) {
            return this.keyFieldGetterMap.get(schemaId);
        }

        @Nullable
        public int[] getMetadataPosition(int schemaId) {
            return this.metadataPositionMap.get(schemaId);
        }
    }

    /**
     * An access-ordered {@link LinkedHashMap} with a maximum number of entries that notifies
     * removed entries.
     *
     * @param <K> key type
     * @param <V> value type
     */
    private static final class LRUMap<K, V> extends LinkedHashMap<K, V> {
        private static final long serialVersionUID = 1L;

        /**
         * Upper bound on entries; an insertion that pushes the size past it evicts the eldest
         * entry.
         */
        protected final int cacheSize;

        /**
         * May be null, in which case evictions happen silently.
         */
        private final RemovalListener<K, V> removalListener;

        /**
         * Creates an access-ordered LinkedHashMap with maximum number of entries without a
         * RemovalListener.
         *
         * @param cacheSize the maximum number of entries. When the number of entries is larger than
         *     the cache size, the least recently accessed entry will be removed from the cache.
         */
        public LRUMap(int cacheSize) {
            this(cacheSize, null);
        }

        /**
         * Creates an access-ordered LinkedHashMap with maximum number of entries and the
         * RemovalListener.
         *
         * @param cacheSize the maximum number of entries. When the number of entries is larger than
         *     the cache size, the least recently accessed entry will be removed from the cache.
         * @param removalListener a RemovalListener object to receive evicted item.
         */
        public LRUMap(int cacheSize, RemovalListener<K, V> removalListener) {
            // initial capacity is 4/3 * cacheSize because the load factor is 0.75
            super((int) Math.ceil(cacheSize / 0.75) + 1, 0.75f, true);
            // With cacheSize 50 the initial capacity above is ceil(66.67) + 1 = 68. The true flag
            // makes iteration follow access order, so the eldest entry is the least recently read
            // or written.
            this.cacheSize = cacheSize;
            this.removalListener = removalListener;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // LinkedHashMap calls this after each insertion, so the size can exceed cacheSize by
            // at most one. Removing the single eldest entry restores the bound, and the listener
            // sees that entry before it is removed.
            if (size() > cacheSize) {
                if (removalListener != null) {
                    removalListener.onRemoval(eldest);
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * The RemovalListener interface. You can register an RemovalListener to receive eviction
         * events.
         *
         * @param <K> type of key
         * @param <V> type of value
         */
        public interface RemovalListener<K, V> extends Serializable {
            /**
             * Called when an entry is removed from the LRUMap.
             *
             * @param eldest the Map.Entry object which contains the key and value. This Map.Entry
             *     object should only be read and should NOT be modified, otherwise it may lead to
             *     unexpected error.
             */
            void onRemoval(Map.Entry<K, V> eldest);
        }
    }
}
