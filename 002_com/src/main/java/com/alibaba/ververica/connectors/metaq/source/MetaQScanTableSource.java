/*
 * Turns MetaQ table options into a Flink scan runtime: getScanRuntimeProvider picks a MetaQSource
 * for the newer source API when useNewApi is set, and otherwise a legacy MetaQRowDataSource that
 * wraps a MetaQSourceFunction and a resolver. The planner's applyReadableMetadata call stores the
 * requested metadata keys. createDeserializer and createResolver later map those keys, in the same
 * order, to the converters held by ReadableMetadata. Whether the scan is bounded depends only on
 * stopInMs. On the legacy path the topic's partition count is fetched from the broker on first use
 * and cached, and a negative start offset is written back as zero.
 */
package com.alibaba.ververica.connectors.metaq.source;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.source.message.BytesMessage;
import com.alibaba.ververica.connectors.common.source.message.RawMessage;
import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector.MetadataConverter;
import com.alibaba.ververica.connectors.metaq.MetaQConnect;
import com.alibaba.ververica.connectors.metaq.source.legacy.MetaQRowDataResolver;
import com.alibaba.ververica.connectors.metaq.source.legacy.MetaQRowDataSource;
import com.alibaba.ververica.connectors.metaq.source.legacy.MetaQSourceFunction;
import com.alibaba.ververica.connectors.metaq.source.reader.deserializer.MetaQRowDeserializer;
import com.taobao.metaq.client.MetaPullConsumer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.JsonProcessingException;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.type.TypeReference;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.SourceFunctionProvider;
import org.apache.flink.table.connector.source.SourceProvider;
import org.apache.flink.table.connector.source.abilities.SupportsReadingMetadata;
import org.apache.flink.table.data.GenericMapData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.table.types.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** TableSource for MetaQ. */
public class MetaQScanTableSource implements ScanTableSource, SupportsReadingMetadata {

    private static final Logger logger = LoggerFactory.getLogger(MetaQScanTableSource.class);

    // --------------------------------------------------------------------------------------------
    // source info
    // --------------------------------------------------------------------------------------------
    private final DescriptorProperties properties;
    private final TableSchema schema;
    private final String tableName;
    private final String topicName;
    private final String consumerGroup;
    private final String unitName;
    private final String tag;
    private final int pullIntervalMs;
    /**
     * A value of -1 means not fetched yet; createSourceFunction treats any value below 1 as
     * unknown and asks the broker.
     */
    private int partitionCount = -1;
    private final long stopInMs;
    private final long partitionDiscoveryIntervalMs;
    /**
     * Not final because createSourceFunction replaces a negative value with 0, and copy then
     * carries the clamped value.
     */
    private long startMessageOffset;
    /**
     * Set to -1 by the shorter constructor and can be overwritten later through setStartTime.
     */
    private long startTime;
    private final boolean ignoreCheckPointedCursor;
    private final boolean exitAfterReadFinish;
    private final boolean useNewApi;
    private final Properties mqProperties;

    // --------------------------------------------------------------------------------------------
    // Format attributes
    // --------------------------------------------------------------------------------------------
    private List<String> metadataKeys;

    public MetaQScanTableSource(
            DescriptorProperties properties,
            TableSchema schema,
            String tableName,
            String topicName,
            String consumerGroup,
            String unitName,
            String tag,
            int pullIntervalMs,
            long stopInMs,
            long startMessageOffset,
            long partitionDiscoveryIntervalMs,
            boolean ignoreCheckPointedCursor,
            boolean exitAfterReadFinish,
            boolean useNewApi,
            Properties mqProperties) {
        // Passes -1 as startTime, the same sentinel a caller would use to leave the start time
        // unset here.
        this(
                properties,
                schema,
                tableName,
                topicName,
                consumerGroup,
                unitName,
                tag,
                pullIntervalMs,
                stopInMs,
                startMessageOffset,
                -1,
                partitionDiscoveryIntervalMs,
                ignoreCheckPointedCursor,
                exitAfterReadFinish,
                useNewApi,
                mqProperties);
    }

    public MetaQScanTableSource(
            DescriptorProperties properties,
            TableSchema schema,
            String tableName,
            String topicName,
            String consumerGroup,
            String unitName,
            String tag,
            int pullIntervalMs,
            long stopInMs,
            long startMessageOffset,
            long startTime,
            long partitionDiscoveryIntervalMs,
            boolean ignoreCheckPointedCursor,
            boolean exitAfterReadFinish,
            boolean useNewApi,
            Properties mqProperties) {
        this.properties = properties;
        this.schema = schema;
        this.tableName = tableName;
        this.topicName = topicName;
        this.consumerGroup = consumerGroup;
        this.unitName = unitName;
        this.tag = tag;
        this.pullIntervalMs = pullIntervalMs;
        this.stopInMs = stopInMs;
        this.startMessageOffset = startMessageOffset;
        this.startTime = startTime;
        this.partitionDiscoveryIntervalMs = partitionDiscoveryIntervalMs;
        this.ignoreCheckPointedCursor = ignoreCheckPointedCursor;
        this.exitAfterReadFinish = exitAfterReadFinish;
        this.useNewApi = useNewApi;
        this.mqProperties = mqProperties;

        // With no keys applied, both the deserializer and the resolver get an empty converter
        // array and a false metadata flag.
        this.metadataKeys = Collections.emptyList();
    }

    /**
     * Changes this instance in place and returns it for chaining; copies taken before the call
     * keep the old start time.
     */
    public MetaQScanTableSource setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    @Override
    public ChangelogMode getChangelogMode() {
        return ChangelogMode.insertOnly();
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext scanContext) {
        // The flag chooses the runtime; both branches pass the same boundedness derived from
        // stopInMs.
        if (useNewApi) {
            // Clamps a negative offset inline without changing the field, so -5 becomes 0 for this
            // source while startMessageOffset still holds -5.
            return SourceProvider.of(
                    new MetaQSource<>(
                            topicName,
                            consumerGroup,
                            unitName,
                            tag,
                            stopInMs,
                            startTime,
                            startMessageOffset < 0 ? 0 : startMessageOffset,
                            partitionDiscoveryIntervalMs,
                            mqProperties,
                            isBounded() ? Boundedness.BOUNDED : Boundedness.CONTINUOUS_UNBOUNDED,
                            createDeserializer()));
        } else {
            // createSourceFunction may make up to five broker round trips to learn the partition
            // count before the function is built.
            return SourceFunctionProvider.of(
                    new MetaQRowDataSource(createSourceFunction(), createResolver()),
                    isBounded());
        }
    }

    @Override
    public Map<String, DataType> listReadableMetadata() {
        // LinkedHashMap keeps enum declaration order, so the public keys are listed before the
        // internal double-underscore ones; each key is unique, so putIfAbsent never drops an
        // entry.
        final Map<String, DataType> metadataMap = new LinkedHashMap<>();
        Stream.of(ReadableMetadata.values())
                .forEachOrdered(m -> metadataMap.putIfAbsent(m.key, m.dataType));
        return metadataMap;
    }

    @Override
    public void applyReadableMetadata(List<String> metadataKeys, DataType producedDataType) {
        // producedDataType is not used; only the key list is kept, by reference.
        this.metadataKeys = metadataKeys;
    }

    @Override
    public DynamicTableSource copy() {
        // Rebuilds from the current field values, so the copy gets any clamped offset and any
        // start time set via setStartTime, but not the cached partition count.
        final MetaQScanTableSource tableSource =
                new MetaQScanTableSource(
                        properties,
                        schema,
                        tableName,
                        topicName,
                        consumerGroup,
                        unitName,
                        tag,
                        pullIntervalMs,
                        stopInMs,
                        startMessageOffset,
                        startTime,
                        partitionDiscoveryIntervalMs,
                        ignoreCheckPointedCursor,
                        exitAfterReadFinish,
                        useNewApi,
                        mqProperties);
        // Shares the same list reference instead of copying the keys.
        tableSource.metadataKeys = metadataKeys;
        return tableSource;
    }

    @Override
    public String asSummaryString() {
        return String.format("MetaQScanTableSource-%s", tableName);
    }

    // -------------------------------------------------------------------------------------
    // Utilities
    // -------------------------------------------------------------------------------------

    private MetaQSourceFunction createSourceFunction() {
        // Fetches the count only while the cached value is below 1; once it is positive, later
        // calls reuse it without contacting the broker.
        if (partitionCount < 1) {
            final int realCount = requestPartitionCount();
            if (realCount > 0) {
                this.partitionCount = realCount;
                logger.info(
                        String.format(
                                "[MetaQScanTableSource] Topic[%s] real partition count is %d.",
                                topicName, realCount));
            } else {
                // A count of 0 after every retry is reported as a partition lookup error for this
                // topic.
                ErrorUtils.throwException(ConnectorErrors.INST.sourceGetPartitionError(topicName));
            }
        }

        // Writes the clamp back to the field, unlike the inline clamp on the new-API path.
        if (startMessageOffset < 0) {
            startMessageOffset = 0;
        }

        logger.info(
                String.format("[MetaQScanTableSource] Using start offset: %d.", startMessageOffset));

        MetaQSourceFunction source =
                new MetaQSourceFunction(
                        topicName,
                        consumerGroup,
                        unitName,
                        tag,
                        pullIntervalMs,
                        partitionCount,
                        stopInMs,
                        startMessageOffset,
                        startTime,
                        mqProperties);

        // Passed on to the function only when the option is set; without it the function keeps its
        // default behaviour.
        if (exitAfterReadFinish) {
            source.enableExitAfterReadFinished();
        }

        return source;
    }

    /**
     * Maps each requested key to the matching enum constant in request order, so keys ["topic",
     * "queue-id"] produce [TOPIC.converter, QUEUE_ID.converter]; a key with no matching constant
     * throws IllegalStateException.
     */
    private MetaQRowDeserializer createDeserializer() {
        final MetadataConverter[] metadataConverters =
                metadataKeys.stream()
                        .map(k -> Stream.of(ReadableMetadata.values())
                                        .filter(rm -> rm.key.equals(k))
                                        .findFirst()
                                        .orElseThrow(IllegalStateException::new))
                        .map(m -> m.converter)
                        .toArray(MetadataConverter[]::new);
        // The boolean tells the deserializer whether any metadata columns follow the physical
        // ones.
        return new MetaQRowDeserializer(
                schema, properties.asMap(), metadataKeys.size() > 0, metadataConverters);
    }

    /**
     * Resolves the legacy resolver's converters the same way as createDeserializer, with the same
     * order and the same exception for an unknown key.
     */
    private MetaQRowDataResolver createResolver() {
        final MetadataConverter[] metadataConverters =
                metadataKeys.stream()
                        .map(
                                k ->
                                        Stream.of(ReadableMetadata.values())
                                                .filter(rm -> rm.key.equals(k))
                                                .findFirst()
                                                .orElseThrow(IllegalStateException::new))
                        .map(m -> m.converter)
                        .toArray(MetadataConverter[]::new);
        return new MetaQRowDataResolver(
                schema, properties.asMap(), metadataKeys.size() > 0, metadataConverters);
    }

    private boolean isBounded() {
        // Long.MAX_VALUE marks "no stop time"; any other value, including 0, makes the scan
        // bounded.
        return stopInMs != Long.MAX_VALUE;
    }

    /**
     * Makes at most five attempts, as retryTimes goes from 0 to 4, with no pause between them, and
     * stops at the first attempt that returns a non-empty queue set. Each attempt opens a consumer
     * and shuts it down in finally. Only MQClientException is caught and logged, so other
     * exceptions leave the method, and 0 is returned if every attempt fails.
     */
    int requestPartitionCount() {
        MetaPullConsumer metaPullConsumer = null;
        int partitionCount = 0;
        int retryTimes = 0;
        while (partitionCount == 0 && retryTimes++ < 5) {
            try {
                metaPullConsumer =
                        MetaQConnect.createConsumerInstance(
                                topicName, consumerGroup, mqProperties, unitName, -1);
                Set<MessageQueue> messageQueues = metaPullConsumer.fetchSubscribeMessageQueues(topicName);
                // A null or empty set counts as 0, which keeps the loop retrying.
                partitionCount = CollectionUtils.isEmpty(messageQueues) ? 0 : messageQueues.size();
            } catch (MQClientException e) {
                logger.error("[MetaQScanTableSource] Request partition count exception.", e);
            } finally {
                if (metaPullConsumer != null) {
                    try {
                        // A failure during shutdown is only logged, so it cannot hide a count that
                        // was already obtained.
                        MetaQConnect.shutdownConsumer(metaPullConsumer);
                    } catch (Exception e) {
                        logger.warn(
                                "[MetaQScanTableSource] Ignore exception when shutting down consumer.",
                                e);
                    }
                }
            }
        }

        return partitionCount;
    }

    // --------------------------------------------------------------------------------------------
    // Metadata handling
    // --------------------------------------------------------------------------------------------

    enum ReadableMetadata {
        /**
         * Each constant pairs a metadata key and SQL type with a converter that reads one property
         * of a BytesMessage; the public timestamp keys give TIMESTAMP_LTZ(3) values, while their
         * internal double-underscore twins give the raw BIGINT.
         */
        TOPIC(
                "topic",
                DataTypes.STRING().notNull(),
                createStringConverter("__topic__")),
        /**
         * Reads the same property as __STORE_TIMESTAMP__ but converts the epoch milliseconds into
         * a timestamp.
         */
        STORE_TIMESTAMP(
                "store-timestamp",
                DataTypes.TIMESTAMP_WITH_LOCAL_TIME_ZONE(3).notNull(),
                createTimestampConverter("__store_timestamp__")),
        BORN_TIMESTAMP(
                "born-timestamp",
                DataTypes.TIMESTAMP_WITH_LOCAL_TIME_ZONE(3).notNull(),
                createTimestampConverter("__born_timestamp__")),
        QUEUE_ID(
                "queue-id",
                DataTypes.INT().notNull(),
                createIntConverter("__queue_id__")),
        QUEUE_OFFSET(
                "queue-offset",
                DataTypes.BIGINT().notNull(),
                createLongConverter("__queue_offset__")),
        MSG_ID(
                "msg-id",
                DataTypes.STRING().notNull(),
                createStringConverter("__msg_id__")),
        /**
         * KEYS and TAGS are declared nullable, because a message may lack these properties.
         */
        KEYS(
                "keys",
                DataTypes.STRING(),
                createStringConverter("__keys__")),
        TAGS(
                "tags",
                DataTypes.STRING(),
                createStringConverter("__tags__")),
        /**
         * Parses the "__properties__" property as a JSON object with string values into a MAP
         * column; a missing property or unparseable text yields null instead of failing the row.
         */
        PROPERTIES(
                "properties",
                DataTypes.MAP(DataTypes.STRING().nullable(), DataTypes.STRING().nullable()),
                new MetadataConverter() {
                    private static final long serialVersionUID = 1L;

                    // One mapper is created with the enum constant and reused for every message
                    // this converter reads.
                    private final ObjectMapper objectMapper = new ObjectMapper();

                    @Override
                    public Object read(RawMessage<?> record) {
                        // The cast assumes every record is a BytesMessage; any other RawMessage
                        // type causes a ClassCastException.
                        final BytesMessage message = (BytesMessage) record;
                        final Object userProperties =
                                message.getProperty("__properties__");
                        if (userProperties != null) {
                            Map<String, String> properties;
                            try {
                                // For example, the text {"a":"1"} becomes a map with the single
                                // entry a -> 1, converted to StringData below.
                                properties =
                                        objectMapper.readValue(
                                                String.valueOf(userProperties),
                                                new TypeReference<HashMap<String, String>>() {});
                            } catch (JsonProcessingException e) {
                                // Logs only the raw property text; the parse exception itself is
                                // not passed to the logger.
                                logger.error(
                                        String.format(
                                                "Parse the properties(%s) of message exception.",
                                                message.getProperty("__properties__")));
                                return null;
                            }
                            Map<StringData, StringData> propertiesMap = new HashMap<>();
                            for (Map.Entry<String, String> property : properties.entrySet()) {
                                propertiesMap.put(
                                        StringData.fromString(property.getKey()),
                                        StringData.fromString(property.getValue()));
                            }
                            return new GenericMapData(propertiesMap);
                        }
                        return null;
                    }
                }),
        // internal metadata
        __TOPIC__(
                "__topic__",
                DataTypes.STRING().notNull(),
                createStringConverter("__topic__")),
        /**
         * The internal store timestamp stays as raw epoch milliseconds in a BIGINT rather than a
         * timestamp.
         */
        __STORE_TIMESTAMP__(
                "__store_timestamp__",
                DataTypes.BIGINT().notNull(),
                createLongConverter("__store_timestamp__")),
        __BORN_TIMESTAMP__(
                "__born_timestamp__",
                DataTypes.BIGINT().notNull(),
                createLongConverter("__born_timestamp__")),
        __QUEUE_ID__(
                "__queue_id__",
                DataTypes.INT().notNull(),
                createIntConverter("__queue_id__")),
        __QUEUE_OFFSET__(
                "__queue_offset__",
                DataTypes.BIGINT().notNull(),
                createLongConverter("__queue_offset__")),
        __MSG_ID__(
                "__msg_id__",
                DataTypes.STRING().notNull(),
                createStringConverter("__msg_id__")),
        __KEYS__(
                "__keys__",
                DataTypes.STRING(),
                createStringConverter("__keys__")),
        __TAGS__(
                "__tags__",
                DataTypes.STRING(),
                createStringConverter("__tags__"));

        /**
         * The name by which SQL declares the column as METADATA, and which metadataKeys holds.
         */
        final String key;

        /**
         * The type advertised to the planner through listReadableMetadata.
         */
        final DataType dataType;

        /**
         * Turns one message into the column value; it is used only for keys requested through
         * applyReadableMetadata.
         */
        final MetadataConverter converter;

        ReadableMetadata(String key, DataType dataType, MetadataConverter converter) {
            this.key = key;
            this.dataType = dataType;
            this.converter = converter;
        }

        /**
         * Returns null when the property is absent; otherwise wraps String.valueOf of the property
         * value as StringData.
         */
        private static MetadataConverter createStringConverter(String key) {
            return message -> {
                final BytesMessage bytesMessage = (BytesMessage) message;
                return bytesMessage.getProperty(key) == null
                        ? null
                        : StringData.fromString(String.valueOf(bytesMessage.getProperty(key)));
            };
        }

        /**
         * Parses the property's text form, so "7" becomes 7, and non-numeric text throws
         * NumberFormatException out of read.
         */
        private static MetadataConverter createIntConverter(String key) {
            return message -> {
                final BytesMessage bytesMessage = (BytesMessage) message;
                return bytesMessage.getProperty(key) == null
                        ? null
                        : Integer.parseInt(String.valueOf(bytesMessage.getProperty(key)));
            };
        }

        /**
         * Handles values the same way as the int converter but parses a long, for example "42"
         * becomes 42L.
         */
        private static MetadataConverter createLongConverter(String key) {
            return message -> {
                final BytesMessage bytesMessage = (BytesMessage) message;
                return bytesMessage.getProperty(key) == null
                        ? null
                        : Long.parseLong(String.valueOf(bytesMessage.getProperty(key)));
            };
        }

        /**
         * Treats the property as epoch milliseconds, so "1500" becomes the instant 1.5 seconds
         * after the epoch; an absent property gives null.
         */
        private static MetadataConverter createTimestampConverter(String key) {
            return message -> {
                final BytesMessage bytesMessage = (BytesMessage) message;
                return bytesMessage.getProperty(key) == null
                        ? null
                        : TimestampData.fromEpochMillis(
                                Long.parseLong(String.valueOf(bytesMessage.getProperty(key))));
            };
        }
    }
}
