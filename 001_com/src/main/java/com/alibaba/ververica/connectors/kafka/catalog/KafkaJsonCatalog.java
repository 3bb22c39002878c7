/*
 * Exposes Kafka topics as Flink tables whose schemas are inferred from JSON records. getTable
 * samples the newest records of a topic through a byte-array consumer and parses each one with
 * JsonSchemaParser. It merges the partial schemas and then chooses an upsert-kafka or plain kafka
 * table from the key columns found and the topic's cleanup policy. createTable creates topics,
 * either through an Aliyun client or through the admin client, using partition and replication
 * defaults read from a broker. open must run before any table call, since it builds the consumer
 * and either the Aliyun client or those defaults. inferTable and inferTableIdentifier build the
 * upsert-kafka sink table and its topic name for CTAS.
 */
package com.alibaba.ververica.connectors.kafka.catalog;

import com.alibaba.ververica.connectors.kafka.catalog.aliyun.AliyunKafkaClient;
import com.alibaba.ververica.connectors.kafka.catalog.aliyun.AliyunKafkaClientParams;
import com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions;
import com.alibaba.ververica.connectors.kafka.catalog.schema.JsonSchemaParser;
import com.alibaba.ververica.connectors.kafka.catalog.schema.KafkaSchema;
import com.alibaba.ververica.connectors.kafka.utils.KafkaSchemaUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.formats.common.TimestampFormat;
import org.apache.flink.formats.json.JsonInferSchemaOptions;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.Config;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.NewTopic;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.KafkaFuture;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.Node;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.TopicPartition;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.config.ConfigResource;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.errors.WakeupException;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.catalog.CatalogBaseTable;
import org.apache.flink.table.catalog.CatalogDatabase;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.CatalogTableProvider;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.flink.table.catalog.exceptions.DatabaseAlreadyExistException;
import org.apache.flink.table.catalog.exceptions.DatabaseNotExistException;
import org.apache.flink.table.catalog.exceptions.TableAlreadyExistException;
import org.apache.flink.table.catalog.exceptions.TableNotExistException;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.util.CollectionUtil;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A Kafka catalog that infers table schemas from json records. */
public class KafkaJsonCatalog extends KafkaCatalogBase implements CatalogTableProvider {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaJsonCatalog.class);

    /**
     * Milliseconds that each poll waits, so sampling one topic can block for up to about
     * RETRY_LIMIT times this value.
     */
    private static final long POLL_TIMEOUT = 10000L;
    /**
     * Maximum number of poll rounds per sampled topic; empty rounds and woken-up rounds both count
     * toward it.
     */
    private static final int RETRY_LIMIT = 10;
    /**
     * Broker config keys read by inferDefaultTopicProps to size topics that createTable creates on
     * the non-Aliyun path.
     */
    private static final String NUM_PARTITIONS_PROP = "num.partitions";
    private static final String REPLICATION_FACTOR_PROP = "default.replication.factor";

    /**
     * Cap on records sampled per topic, summed over all partitions, when inferring a schema.
     */
    private final int maxFetchRecords;
    /**
     * When true, createTable makes compacted topics for tables with a primary key, and getTable
     * maps compacted keyed topics to upsert-kafka tables.
     */
    private final boolean compactedTopicAsUpsertTable;
    private final boolean flattenNestedColumns;
    private final boolean primitiveAsString;
    /**
     * Built with the same prefixes and flags as the table options; it also supplies the column
     * name used when a key is treated as raw bytes.
     */
    private final JsonSchemaParser jsonSchemaResolver;
    private final String parseKeyErrorFieldName;

    /**
     * Non-null switches topic creation and cleanup to the Aliyun client instead of the admin
     * client.
     */
    @Nullable private final AliyunKafkaClientParams aliyunKafkaClientParams;

    /**
     * Sizes for new topics; they stay 1 unless inferDefaultTopicProps finds broker values, and
     * they never change on the Aliyun path.
     */
    protected int numPartitions = 1;
    protected short replicationFactor = 1;

    /**
     * Shared by every getTable call, which reassigns and seeks it per topic; KafkaConsumer does
     * not allow concurrent use, so those calls must not overlap.
     */
    protected KafkaConsumer<byte[], byte[]> consumer;
    protected AliyunKafkaClient aliyunKafkaClient;

    /**
     * Only stores options and builds the parser; no connection is made until open().
     */
    public KafkaJsonCatalog(
            String catalogName,
            String defaultDatabase,
            String bootstrapServers,
            String groupId,
            String format,
            String keyPrefix,
            String valuePrefix,
            int maxFetchRecords,
            boolean compactedTopicAsUpsertTable,
            Properties catalogProperties,
            boolean flattenNestedColumns,
            boolean primitiveAsString,
            TimestampFormat timestampFormat,
            String parseKeyErrorFieldName,
            @Nullable AliyunKafkaClientParams aliyunKafkaClientParams) {
        super(
                catalogName,
                defaultDatabase,
                bootstrapServers,
                groupId,
                format,
                keyPrefix,
                valuePrefix,
                catalogProperties);
        this.maxFetchRecords = maxFetchRecords;
        this.compactedTopicAsUpsertTable = compactedTopicAsUpsertTable;
        this.flattenNestedColumns = flattenNestedColumns;
        this.primitiveAsString = primitiveAsString;
        this.parseKeyErrorFieldName = parseKeyErrorFieldName;
        this.jsonSchemaResolver =
                new JsonSchemaParser(
                        keyPrefix,
                        valuePrefix,
                        flattenNestedColumns,
                        primitiveAsString,
                        timestampFormat,
                        parseKeyErrorFieldName);
        this.aliyunKafkaClientParams = aliyunKafkaClientParams;
    }

    @Override
    public void open() throws CatalogException {
        // The parent's setup runs first; the non-Aliyun branch below then queries the cluster
        // through adminClient.
        super.open();
        consumer = getKafkaConsumer();
        if (isAliyunKafka()) {
            aliyunKafkaClient = new AliyunKafkaClient(aliyunKafkaClientParams);
            aliyunKafkaClient.open();
        } else {
            // Aliyun topic creation takes no partition or replication counts, so broker defaults
            // are read only on the other path.
            inferDefaultTopicProps();
        }
    }

    @Override
    public void close() throws CatalogException {
        // Parent resources are released before the consumer and the Aliyun client.
        super.close();
        if (consumer != null) {
            closeResource(consumer);
        }
        if (aliyunKafkaClient != null) {
            try {
                // delete consumer group
                boolean consumerGroupDeleted = false;
                int i = 0;
                // Up to three attempts, stopping at the first true result; an exception from any
                // attempt goes to the catch below and the client is then not closed.
                while (i++ < 3 && !consumerGroupDeleted) {
                    consumerGroupDeleted =
                            aliyunKafkaClient.deleteConsumerGroup(
                                    groupId,
                                    ADMIN_CLIENT_TIMEOUT.getSeconds(),
                                    TimeUnit.SECONDS);
                }
                if (!consumerGroupDeleted) {
                    // A group that still exists after three tries only causes a warning, so close
                    // can continue.
                    LOG.warn("Fail to delete the consumer group {}, skip deleting.", groupId);
                }

                aliyunKafkaClient.close();
            } catch (Exception e) {
                throw new CatalogException("Fail to close aliyun kafka client.", e);
            }
        }
    }

    // ------ databases ------
    @Override
    public void createDatabase(
            String name, CatalogDatabase catalogDatabase, boolean ignoreIfExists)
            throws DatabaseAlreadyExistException, CatalogException {
        // Only the default database is accepted, and only with ignoreIfExists; every other call,
        // including the default database without ignoreIfExists, is unsupported.
        if (ignoreIfExists && getDefaultDatabase().equals(name)) {
            return;
        }
        throw new UnsupportedOperationException();
    }

    // ------ tables ------
    @Override
    public void createTable(
            ObjectPath objectPath, CatalogBaseTable catalogBaseTable, boolean ignoreIfExists)
            throws TableAlreadyExistException, DatabaseNotExistException, CatalogException {
        // Each table is a topic named by the object name; the table's columns are not stored
        // anywhere, and only whether it has a primary key is used.
        String databaseName = objectPath.getDatabaseName();

        if (!databaseExists(databaseName)) {
            throw new DatabaseNotExistException(getName(), databaseName);
        }

        if (tableExists(objectPath)) {
            if (ignoreIfExists) {
                return;
            } else {
                throw new TableAlreadyExistException(getName(), objectPath);
            }
        } else {
            String topicName = objectPath.getObjectName();
            Optional<Schema.UnresolvedPrimaryKey> pk =
                    catalogBaseTable.getUnresolvedSchema().getPrimaryKey();
            // A compacted topic needs both a declared primary key and the compacted-as-upsert
            // option.
            boolean compactTopic = pk.isPresent() && compactedTopicAsUpsertTable;

            // retry creating the topic a few times, warning on each failed attempt
            int tries = 0;
            // Five attempts in total, with a 1000 ms pause between them on Aliyun and 500 ms
            // otherwise; the failure on the last attempt is rethrown with its cause.
            int createRetryTimes = 5;
            while (tries++ < createRetryTimes) {
                try {
                    if (isAliyunKafka()) {
                        aliyunKafkaClient.createTopic(
                                topicName,
                                compactTopic,
                                ADMIN_CLIENT_TIMEOUT.getSeconds(),
                                TimeUnit.SECONDS);
                    } else {
                        NewTopic newTopic =
                                new NewTopic(topicName, numPartitions, replicationFactor);
                        if (compactTopic) {
                            Map<String, String> newTopicConfig = new HashMap<>();
                            newTopicConfig.put("cleanup.policy", "compact");
                            newTopic = newTopic.configs(newTopicConfig);
                        }
                        CreateTopicsResult result =
                                adminClient.createTopics(Collections.singleton(newTopic));
                        // The future is keyed by topic name; waiting on it with the admin timeout
                        // turns a failed or slow creation into an exception, which starts the next
                        // attempt.
                        KafkaFuture<Void> future = result.values().get(topicName);
                        future.get(ADMIN_CLIENT_TIMEOUT.getSeconds(), TimeUnit.SECONDS);
                    }

                    return;
                } catch (Throwable t) {
                    if (tries < createRetryTimes) {
                        LOG.warn(
                                String.format(
                                        "Fail to create topic %s at the %d time.",
                                        topicName, tries),
                                t);
                        try {
                            Thread.sleep(isAliyunKafka() ? 1000 : 500);
                        } catch (InterruptedException e) {
                            // An interrupted pause skips the rest of the wait and moves on to the
                            // next attempt.
                            continue;
                        }
                    } else {
                        throw new CatalogException(
                                String.format(
                                        "Fail to create topic [%s] in kafka json catalog [%s].",
                                        topicName, getName()),
                                t);
                    }
                }
            }
            throw new CatalogException(
                    String.format(
                            "Fail to create topic [%s] in kafka json catalog [%s].",
                            topicName, getName()));
        }
    }

    @Override
    public CatalogBaseTable getTable(ObjectPath objectPath)
            throws TableNotExistException, CatalogException {
        // The schema is not cached: each call samples the topic again, so the result can change as
        // new records arrive.
        if (!tableExists(objectPath)) {
            throw new TableNotExistException(getName(), objectPath);
        }

        String topicName = objectPath.getObjectName();
        KafkaSchema kafkaSchema = getKafkaSchemaByParsingRecord(topicName);

        Map<String, String> tableOptions =
                createTableProperties(
                        topicName,
                        kafkaSchema.getKeyFieldNames(),
                        kafkaSchema.isUpsertKafka()
                                ? KafkaConnectorType.UPSERT_KAFKA
                                : KafkaConnectorType.KAFKA,
                        kafkaSchema.getTreatKeyAsRaw());
        addJsonFormatOptions(tableOptions);

        // The table has no partition keys and a null comment; its options name the topic, the key
        // fields and the connector type.
        return CatalogTable.of(kafkaSchema.getSchema(), null, Collections.emptyList(), tableOptions);
    }

    /**
     * Reads the topic's cleanup.policy through the admin client; a substring match means a value
     * such as "compact,delete" also counts.
     */
    private boolean isCompactCleanupPolicyEnabled(String topic) {
        ConfigResource configResource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
        DescribeConfigsResult topicDescResult =
                adminClient.describeConfigs(Collections.singleton(configResource));

        try {
            Map<ConfigResource, Config> topicDescMap = topicDescResult.all().get();
            ConfigEntry cleanupConfig = topicDescMap.get(configResource).get("cleanup.policy");
            String cleanupConfigString = cleanupConfig.value();
            return cleanupConfigString.contains("compact");
        } catch (Throwable t) {
            // Any failure, including a missing config entry or value, becomes a CatalogException
            // for this topic.
            throw new CatalogException(
                    String.format(
                            "Fail to get table %s in kafka json catalog [%s]", topic, getName()),
                    t);
        }
    }

    /**
     * Writes the catalog's primitive-as-string and flatten flags under the value.json. prefix, so
     * the runtime format reads records the same way inference parsed them.
     */
    private void addJsonFormatOptions(Map<String, String> tableOptions) {
        tableOptions.put(
                String.format("value.json.%s", JsonInferSchemaOptions.INFER_SCHEMA_PRIMITIVE_AS_STRING.key()),
                String.valueOf(primitiveAsString));
        tableOptions.put(
                String.format(
                        "value.json.%s", JsonInferSchemaOptions.INFER_SCHEMA_FLATTEN_NECOLUMNS_ENABLE.key()),
                String.valueOf(flattenNestedColumns));
    }

    /**
     * Samples up to the expected fetch size from the tail of every partition, merges the schema
     * parsed from each record, then decides the connector type and primary keys.
     */
    private KafkaSchema getKafkaSchemaByParsingRecord(String topic) {
        try {
            List<TopicPartition> partitions = getTopicPartitions(topic);
            Map<TopicPartition, Long> beginningOffsets = consumer.beginningOffsets(partitions);
            Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions);
            long expectedFetchSize = getExpectedFetchSize(beginningOffsets, endOffsets);
            Map<TopicPartition, Long> startOffsets =
                    getStartOffsets(beginningOffsets, endOffsets, expectedFetchSize);
            // assign is used instead of subscribe, so no group rebalance is involved and the seek
            // positions below take effect directly.
            consumer.assign(new ArrayList<>(startOffsets.keySet()));
            // Each partition starts at end offset minus its share of the sample, so the newest
            // records are read.
            startOffsets.forEach(consumer::seek);

            // Start consuming and parsing the kafka messages on the assigned partitions.
            // A parse schema is obtained by parsing each message.
            // The following parse schemas are merged by recursive merging resulting in a final
            // complete data type.
            KafkaSchema result =
                    new KafkaSchema(
                            Schema.newBuilder().build(), new LinkedHashSet<>(), false, false);
            int retryTimes = 0;
            int receivedRecordNum = 0;
            // Stops when enough records have arrived or RETRY_LIMIT polls have run; when the
            // expected size is 0 (an empty topic), nothing is polled and the schema stays empty.
            while (retryTimes++ < RETRY_LIMIT && receivedRecordNum < expectedFetchSize) {
                try {
                    ConsumerRecords<byte[], byte[]> consumerRecords =
                            consumer.poll(Duration.ofMillis(POLL_TIMEOUT));
                    // Counts every polled record, including ones that later fail to parse, so
                    // unparsable records still use up the quota.
                    receivedRecordNum += consumerRecords.count();
                    for (ConsumerRecord<byte[], byte[]> consumerRecord : consumerRecords) {
                        Optional<KafkaSchema> toMerge = Optional.empty();
                        try {
                            toMerge = jsonSchemaResolver.parseRecordSchema(consumerRecord);
                        } catch (Exception e) {
                            LOG.warn(
                                    String.format(
                                            "Fail to parse schema from %s.",
                                            consumerRecord.toString()));
                        }
                        if (toMerge.isPresent()) {
                            KafkaSchema toMergeSchema = toMerge.get();
                            result = mergeKafkaSchema(result, toMergeSchema);
                        }
                    }
                } catch (WakeupException we) {
                    LOG.warn(
                            String.format(
                                    "Fail to get records of topic [%s] in the retry time %d.",
                                    topic, retryTimes));
                }
            }

            // A short sample, for example because records were deleted or the time ran out, only
            // gives a warning; the schema comes from whatever arrived.
            if (receivedRecordNum < expectedFetchSize) {
                LOG.warn(
                        String.format(
                                "Except to get %d records of topic [%s], actual get %d records.",
                                expectedFetchSize, topic, receivedRecordNum));
            }

            // Decided only after merging, because the key field names are known only once all
            // sampled records have been seen.
            boolean isUpsertKafkaTable = isUpsertKafkaTable(topic, result.getKeyFieldNames());
            String[] primaryKeys = getPrimaryKeys(isUpsertKafkaTable, result.getKeyFieldNames());
            Schema finalSchema =
                    KafkaSchemaUtils.generateKafkaSchemaForCatalog(
                            result.getSchema(), result.getKeyFieldNames(), primaryKeys);
            return new KafkaSchema(
                    finalSchema,
                    result.getKeyFieldNames(),
                    result.getTreatKeyAsRaw(),
                    isUpsertKafkaTable);
        } catch (Exception e) {
            // Any failure during sampling, merging or the policy lookup is reported as a
            // CatalogException for this topic.
            throw new CatalogException(
                    String.format("Failed getting table %s by parsing the json record.", topic), e);
        }
    }

    /**
     * Upsert needs all three conditions; the order means the cluster is asked for the cleanup
     * policy only when the option is on and keys were found.
     */
    private boolean isUpsertKafkaTable(String topicName, LinkedHashSet<String> keyFieldNames) {
        return compactedTopicAsUpsertTable
                && !keyFieldNames.isEmpty()
                && isCompactCleanupPolicyEnabled(topicName);
    }

    /**
     * An upsert table uses the key field names in first-seen order as primary key; any other table
     * uses the base class's PK.
     */
    private String[] getPrimaryKeys(
            boolean isUpsertKafkaTable, LinkedHashSet<String> keyFieldNames) {
        if (isUpsertKafkaTable) {
            return keyFieldNames.stream().toArray(String[]::new);
        } else {
            return PK;
        }
    }

    /**
     * Combines one record's schema into the running result. Once either side treats the key as
     * raw, the result does too: key columns are removed and replaced by one BYTES column named by
     * the parser's error field, and the result keeps that single key name. For example, result
     * keys {k_id} plus a raw-key record gives the result's columns without k_id plus the BYTES
     * column, with treatKeyAsRaw true. Otherwise the key name sets are united.
     */
    private KafkaSchema mergeKafkaSchema(KafkaSchema resultSchema, KafkaSchema toMergeSchema) {
        final String fullKeyFieldNameWhenParseError =
                jsonSchemaResolver.getFullKeyFieldNameWhenParseError();

        // This check runs outside the per-record parse catch, so an exception here fails the whole
        // getTable call instead of skipping the record.
        KafkaSchemaUtils.checkFieldConflict(toMergeSchema.getSchema());

        // The result is already raw, so the incoming key columns are replaced too, and its key
        // names are not added to the result.
        if (resultSchema.getTreatKeyAsRaw()) {
            toMergeSchema =
                    new KafkaSchema(
                            modifyKeyFieldsWhenTreatKeyAsRaw(
                                    toMergeSchema.getSchema(),
                                    toMergeSchema.getKeyFieldNames(),
                                    fullKeyFieldNameWhenParseError),
                            toMergeSchema.getKeyFieldNames(),
                            toMergeSchema.getTreatKeyAsRaw(),
                            toMergeSchema.isUpsertKafka());
        } else if (toMergeSchema.getTreatKeyAsRaw()) {
            resultSchema =
                    new KafkaSchema(
                            modifyKeyFieldsWhenTreatKeyAsRaw(
                                    resultSchema.getSchema(),
                                    resultSchema.getKeyFieldNames(),
                                    fullKeyFieldNameWhenParseError),
                            new LinkedHashSet<>(
                                    Collections.singletonList(fullKeyFieldNameWhenParseError)),
                            true,
                            resultSchema.isUpsertKafka());
        } else {
            // Mutates the result's own LinkedHashSet in place, keeping first-seen order and
            // ignoring duplicates.
            resultSchema.getKeyFieldNames().addAll(toMergeSchema.getKeyFieldNames());
        }

        return new KafkaSchema(
                KafkaSchemaUtils.mergeSchema(resultSchema.getSchema(), toMergeSchema.getSchema()),
                resultSchema.getKeyFieldNames(),
                resultSchema.getTreatKeyAsRaw(),
                resultSchema.isUpsertKafka());
    }

    /**
     * Keeps every non-key column in its original order and appends the raw-key BYTES column at the
     * end.
     */
    private Schema modifyKeyFieldsWhenTreatKeyAsRaw(
            Schema schema, LinkedHashSet<String> keyFieldNames, String parseKeyErrorFieldName) {
        Schema.Builder builder = Schema.newBuilder();
        builder.fromColumns(
                schema.getColumns().stream()
                        .filter(col -> !keyFieldNames.contains(col.getName()))
                        .collect(Collectors.toList()));
        builder.column(parseKeyErrorFieldName, DataTypes.BYTES());
        return builder.build();
    }

    /**
     * Splits expectedFetchSize across partitions, smallest first, by ceiling division of the
     * remaining quota, so small partitions pass their unused share to larger ones. Example with 10
     * records and partitions of size 2, 5 and 100: 2 gets quota 4 and takes 2 (8 left); 5 gets
     * quota 4 and takes 4 (4 left); 100 gets quota 4 and takes 4. Each start offset is the end
     * offset minus the records taken.
     */
    @VisibleForTesting
    Map<TopicPartition, Long> getStartOffsets(
            Map<TopicPartition, Long> beginningOffsets,
            Map<TopicPartition, Long> endOffsets,
            long expectedFetchSize) {
        // Begins as a copy of the end offsets, so a partition that gets no share starts at its end
        // and yields nothing.
        final Map<TopicPartition, Long> fetchStartOffsets = new HashMap<>(endOffsets);
        long restRecordNum = expectedFetchSize;
        int partitionNum = beginningOffsets.size();

        final List<TopicPartition> partitionOrderByMessageCount =
                new ArrayList<>(beginningOffsets.keySet());
        partitionOrderByMessageCount.sort(
                (tp0, tp1) ->
                        Long.compare(
                                endOffsets.get(tp0) - beginningOffsets.get(tp0),
                                endOffsets.get(tp1) - beginningOffsets.get(tp1)));

        for (TopicPartition tp : partitionOrderByMessageCount) {
            final Long partitionMessageCount = endOffsets.get(tp) - beginningOffsets.get(tp);
            // Ceiling of the remaining quota over the partitions not yet visited; partitionNum
            // falls to 1 on the last one, so there is no division by zero inside the loop.
            final long expectedMessageCount = (restRecordNum + partitionNum - 1) / partitionNum;
            long actualMessageCount = Math.min(partitionMessageCount, expectedMessageCount);
            fetchStartOffsets.put(tp, endOffsets.get(tp) - actualMessageCount);

            restRecordNum -= actualMessageCount;
            partitionNum--;
        }
        return fetchStartOffsets;
    }

    /**
     * Returns min(maxFetchRecords, total records across partitions), stopping early once the cap
     * is reached. With a cap of 100 and partitions of 30 and 50, rest goes 70, then 20, giving 80;
     * with 60 and 50, rest reaches -10 and 100 is returned.
     */
    @VisibleForTesting
    long getExpectedFetchSize(
            Map<TopicPartition, Long> beginningOffsets, Map<TopicPartition, Long> endOffsets) {
        // check if the topic contains records more than max fetch limit
        long rest = maxFetchRecords;
        for (TopicPartition tp : endOffsets.keySet()) {
            long partitionRecordSize = endOffsets.get(tp) - beginningOffsets.get(tp);
            rest -= partitionRecordSize;
            if (rest <= 0) {
                return maxFetchRecords;
            }
        }
        return maxFetchRecords - rest;
    }

    /**
     * Copies the catalog properties first, then overrides the connection, identity and
     * deserializer keys, so user properties cannot change them.
     */
    private KafkaConsumer<byte[], byte[]> getKafkaConsumer() {
        Properties consumerProps = new Properties();
        deepCopyProperties(catalogProperties, consumerProps);
        consumerProps.setProperty("bootstrap.servers", bootstrapServers);
        consumerProps.setProperty("group.id", groupId);
        consumerProps.setProperty("client.id", groupId + "-catalog-consumer");
        consumerProps.setProperty(
                "key.deserializer", ByteArrayDeserializer.class.getName());
        consumerProps.setProperty(
                "value.deserializer", ByteArrayDeserializer.class.getName());
        // Metadata and offset requests for a missing topic must not create it as a side effect.
        consumerProps.setProperty("allow.auto.create.topics", "false");
        // Used only when a position has no valid offset; the explicit seeks normally decide where
        // reading starts.
        consumerProps.setProperty("auto.offset.reset", "latest");
        return new KafkaConsumer<>(consumerProps);
    }

    /**
     * Reads num.partitions and default.replication.factor from any one broker and keeps 1 for a
     * property that is absent; empty clusters, timeouts and unparsable values all become a
     * CatalogException.
     */
    private void inferDefaultTopicProps() {
        try {
            Collection<Node> brokers =
                    adminClient
                            .describeCluster()
                            .nodes()
                            .get(ADMIN_CLIENT_TIMEOUT.getSeconds(), TimeUnit.SECONDS);

            if (brokers == null || brokers.isEmpty()) {
                throw new IllegalArgumentException("The number of available brokers is 0.");
            }

            // get one broker's config
            Node brokerNode = brokers.stream().findAny().get();

            ConfigResource oneBroker =
                    new ConfigResource(ConfigResource.Type.BROKER, brokerNode.idString());
            Config brokerConfig =
                    adminClient
                            .describeConfigs(Arrays.asList(oneBroker))
                            .all()
                            .get(ADMIN_CLIENT_TIMEOUT.getSeconds(), TimeUnit.SECONDS)
                            .get(oneBroker);

            if (brokerConfig.get(NUM_PARTITIONS_PROP) != null) {
                numPartitions = Integer.parseInt(brokerConfig.get(NUM_PARTITIONS_PROP).value());
            }

            if (brokerConfig.get(REPLICATION_FACTOR_PROP) != null) {
                replicationFactor =
                        Short.parseShort(brokerConfig.get(REPLICATION_FACTOR_PROP).value());
            }

            LOG.info(
                    String.format(
                            "The inferred partition number is %d, replication factor is %d for kafka cluster %s.",
                            numPartitions, replicationFactor, getDefaultDatabase()));
        } catch (Throwable t) {
            throw new CatalogException("Fail to get the broker config.", t);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KafkaJsonCatalog)) {
            return false;
        }
        KafkaJsonCatalog that = (KafkaJsonCatalog) o;
        // Includes the partition and replication values inferred in open, so a catalog can compare
        // differently before and after it is opened.
        return super.equals(o)
                && maxFetchRecords == that.maxFetchRecords
                && flattenNestedColumns == that.flattenNestedColumns
                && primitiveAsString == that.primitiveAsString
                && Objects.equals(parseKeyErrorFieldName, that.parseKeyErrorFieldName)
                && numPartitions == that.numPartitions
                && replicationFactor == that.replicationFactor
                && Objects.equals(aliyunKafkaClientParams, that.aliyunKafkaClientParams);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal catalogs get equal hash codes.
        return Objects.hash(
                super.hashCode(),
                maxFetchRecords,
                flattenNestedColumns,
                primitiveAsString,
                parseKeyErrorFieldName,
                numPartitions,
                replicationFactor,
                aliyunKafkaClientParams);
    }

    /**
     * Builds the CTAS sink table: the connector must be absent or upsert-kafka, and a primary key
     * is required. Option precedence, from lowest to highest, is the generated options, then the
     * database properties except those starting with cdas., then the base table's own options.
     */
    public CatalogTable inferTable(
            ObjectPath objectPath, CatalogDatabase catalogDatabase, CatalogTable baseTable)
            throws CatalogException {
        String connector = baseTable.getOptions().get(FactoryUtil.CONNECTOR.key());
        if (connector != null && !"upsert-kafka".equals(connector)) {
            throw new UnsupportedOperationException(
                    String.format(
                            "Kafka json catalog only supports 'upsert-kafka' table "
                                    + "as sink in CTAS, current connector identifier is '%s'.",
                            connector));
        }

        Optional<Schema.UnresolvedPrimaryKey> pkOptional =
                baseTable.getUnresolvedSchema().getPrimaryKey();
        if (!pkOptional.isPresent()) {
            throw new UnsupportedOperationException(
                    String.format(
                            "The upsert kafka table [%s] must have primary keys, but actual is empty.",
                            objectPath.getFullName()));
        }

        // Primary key columns get keyPrefix here, matching the column names that inferTableSchema
        // produces.
        Map<String, String> tableOptions =
                createTableProperties(
                        objectPath.getObjectName(),
                        pkOptional.get().getColumnNames().stream()
                                .map(s -> keyPrefix + s)
                                .collect(Collectors.toCollection(LinkedHashSet::new)),
                        KafkaConnectorType.UPSERT_KAFKA);

        addJsonFormatOptions(tableOptions);

        Map<String, String> mergedOptions = new HashMap<>(tableOptions);
        // put the database configs, except those starting with "cdas.", into table options
        mergedOptions.putAll(
                catalogDatabase.getProperties().entrySet().stream()
                        .filter(e -> !e.getKey().startsWith("cdas."))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

        // the user specified configs
        mergedOptions.putAll(baseTable.getOptions());

        return CatalogTable.of(
                inferTableSchema(baseTable.getUnresolvedSchema()),
                baseTable.getComment(),
                Collections.emptyList(),
                mergedOptions);
    }

    /**
     * Replaces {table-name} in the database's CDAS topic pattern with the table name; for example,
     * the pattern ods_{table-name} with table orders gives ods_orders. Catalog and database stay
     * the same, and a missing or blank pattern leaves the identifier unchanged.
     */
    public ObjectIdentifier inferTableIdentifier(
            ObjectIdentifier tableIdentifier, CatalogDatabase baseDatabase, CatalogTable baseTable) {
        Map<String, String> databaseOptions = baseDatabase.getProperties();
        if (CollectionUtil.isNullOrEmpty(databaseOptions)) {
            return tableIdentifier;
        }
        String topicPattern = databaseOptions.get(KafkaCatalogOptions.CDAS_TOPIC_PATTERN.key());
        if (!StringUtils.isNullOrWhitespaceOnly(topicPattern)) {
            tableIdentifier =
                    ObjectIdentifier.of(
                            tableIdentifier.getCatalogName(),
                            tableIdentifier.getDatabaseName(),
                            topicPattern.replace(
                                    "{table-name}", tableIdentifier.getObjectName()));
        }
        return tableIdentifier;
    }

    /**
     * Renames each physical column with keyPrefix if it is in the primary key and with valuePrefix
     * otherwise; other column kinds are copied unchanged. With prefixes k_ and v_ and key id, the
     * columns id and name become k_id and v_name, and the primary key is k_id.
     */
    private Schema inferTableSchema(Schema originSchema) {
        LinkedHashSet<String> pkNames =
                new LinkedHashSet<>(
                        originSchema.getPrimaryKey().map(Schema.UnresolvedPrimaryKey::getColumnNames)
                                .orElse(Collections.emptyList()));

        Schema.Builder builder = Schema.newBuilder();

        originSchema
                .getColumns()
                .forEach(
                        col -> {
                            if (!(col instanceof Schema.UnresolvedPhysicalColumn)) {
                                builder.fromColumns(Collections.singletonList(col));
                            } else {
                                Schema.UnresolvedPhysicalColumn phyCol =
                                        (Schema.UnresolvedPhysicalColumn) col;
                                builder.column(
                                        (pkNames.contains(col.getName()) ? keyPrefix : valuePrefix)
                                                + phyCol.getName(),
                                        phyCol.getDataType());
                            }
                        });

        // The primary key is rebuilt on the prefixed names, since the original names no longer
        // exist in the new schema.
        builder.primaryKey(pkNames.stream().map(s -> keyPrefix + s).collect(Collectors.toList()));

        return builder.build();
    }

    /**
     * Aliyun mode is chosen only by whether client parameters were supplied to the constructor.
     */
    private boolean isAliyunKafka() {
        return aliyunKafkaClientParams != null;
    }

    @VisibleForTesting
    public int getNumPartitions() {
        return numPartitions;
    }

    @VisibleForTesting
    public short getReplicationFactor() {
        return replicationFactor;
    }

    @VisibleForTesting
    public AliyunKafkaClient getAliyunKafkaClient() {
        return aliyunKafkaClient;
    }
}
