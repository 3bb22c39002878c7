/*
 * Runs the JSON catalog against the broker at BOOTSTRAP. setUp creates three topics with a per-run
 * suffix, writes sample records, and registers catalog 'kc' in a streaming table environment that
 * all tests share. The tests check the schemas and connector options inferred for each topic,
 * table creation on the broker and through a cloud API server opened per test, the hooks that
 * derive a sink table from a source table, record parsing, and how the sample is spread over
 * partitions. The shared admin client reads back partitions, cleanup policies and consumer groups
 * to check what the catalog did.
 */
package com.alibaba.ververica.connectors.kafka.catalog;

import com.alibaba.ververica.connectors.kafka.catalog.aliyun.AliyunKafkaClientParams;
import com.alibaba.ververica.connectors.kafka.catalog.schema.JsonSchemaParser;
import com.alibaba.ververica.connectors.kafka.catalog.schema.KafkaSchema;

import org.apache.flink.formats.common.TimestampFormat;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.AdminClient;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.NewTopic;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.TopicPartition;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.config.ConfigResource;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.catalog.CatalogDatabaseImpl;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.types.Row;
import org.apache.flink.util.CollectionUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.kafka.CloudKafkaApiServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Kafka JSON catalog over topics of the broker that services.sh starts. */
public class KafkaJsonCatalogTest {

    /**
     * Broker on localhost; KAFKA_PORT picks the port, and 19092 is used when it is unset.
     */
    static final String BOOTSTRAP = "127.0.0.1:" + System.getenv().getOrDefault("KAFKA_PORT", "19092");
    /**
     * Eight random characters added to topic and group names, so repeated runs on one broker don't
     * see each other's topics.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static final String USERS = "users_" + RUN;
    /**
     * Gets one JSON key and one non-JSON key, so its keys have to be read as raw.
     */
    private static final String RAW_KEYS = "raw_" + RUN;
    /**
     * Created with cleanup.policy compact below, so the catalog offers it as an upsert table.
     */
    private static final String COMPACTED = "compacted_" + RUN;

    /**
     * Shared by all tests and closed in tearDown.
     */
    private static AdminClient admin;
    private static TableEnvironment tEnv;

    @BeforeClass
    public static void setUp() throws Exception {
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", BOOTSTRAP);
        admin = AdminClient.create(props);
        // all().get() blocks until all three topics exist, so the sends below don't meet a missing
        // topic.
        admin.createTopics(Arrays.asList(new NewTopic(USERS, 1, (short) 1), new NewTopic(RAW_KEYS, 1, (short) 1),
                new NewTopic(COMPACTED, 1, (short) 1).configs(Collections.singletonMap("cleanup.policy", "compact"))))
                .all().get();
        // age is 3 here and 4.5 in the next record, so the expected type is DOUBLE. score appears
        // only in the next record, which has no key; key_id still comes from this one.
        send(USERS, "{\"id\":1}", "{\"name\":\"a\",\"age\":3,\"addr\":{\"city\":\"x\"},\"tags\":[\"t\"]}");
        send(USERS, null, "{\"name\":\"b\",\"score\":1.5,\"age\":4.5}");
        send(RAW_KEYS, "{\"id\":1}", "{\"v\":1}");
        send(RAW_KEYS, "not json", "{\"v\":2}");
        send(COMPACTED, "{\"id\":7}", "{\"v\":\"x\"}");
        // Shared by every test; catalog 'kc' is registered in it next.
        tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        // Only bootstrap servers and format are given, so the key_ and value_ column names
        // expected below come from the catalog's defaults.
        tEnv.executeSql("CREATE CATALOG kc WITH ('type'='kafka', 'properties.bootstrap.servers'='" + BOOTSTRAP
                + "', 'format'='json')");
    }

    @AfterClass
    public static void tearDown() {
        admin.close();
    }

    @Test
    public void testTopicsAreTablesWithInferredSchemas() throws Exception {
        assertEquals(Collections.singletonList("+I[kafka]"), rows("SHOW DATABASES FROM kc"));
        // containsAll rather than equality, as the broker may hold topics from other tests or
        // runs.
        assertTrue(rows("SHOW TABLES FROM kc.kafka").containsAll(
                Arrays.asList("+I[" + USERS + "]", "+I[" + RAW_KEYS + "]", "+I[" + COMPACTED + "]")));

        // Key columns come first, then the value fields in the order first seen across both
        // records, then the three metadata columns.
        assertEquals(Arrays.asList("key_id BIGINT", "value_name STRING", "value_age DOUBLE",
                "value_addr ROW<`city` STRING>", "value_tags ARRAY<STRING>", "value_score DOUBLE",
                "partition INT METADATA", "offset BIGINT METADATA", "timestamp TIMESTAMP_LTZ(3) METADATA"),
                describe("kc", USERS));
        // a key that is not JSON makes the keys one raw column
        assertEquals(Arrays.asList("key_col BYTES", "value_v BIGINT", "partition INT METADATA",
                "offset BIGINT METADATA", "timestamp TIMESTAMP_LTZ(3) METADATA"), describe("kc", RAW_KEYS));
        // For the plain connector the raw key column is listed as key.fields and read with the raw
        // format.
        CatalogTable raw = table("kc", RAW_KEYS);
        assertEquals("raw", raw.getOptions().get("key.format"));
        assertEquals("key_col", raw.getOptions().get("key.fields"));

        // a compacted topic with keys is an upsert table, keyed by them
        CatalogTable compacted = table("kc", COMPACTED);
        assertEquals("upsert-kafka", compacted.getOptions().get("connector"));
        // key_id is NOT NULL because it is the primary key, while value_v stays nullable.
        assertEquals(Arrays.asList("key_id BIGINT NOT NULL", "value_v STRING", "partition INT METADATA",
                "offset BIGINT METADATA", "timestamp TIMESTAMP_LTZ(3) METADATA"), describe("kc", COMPACTED));
        assertEquals(Collections.singletonList("key_id"),
                compacted.getUnresolvedSchema().getPrimaryKey().get().getColumnNames());

        // Flattening turns addr.city into a column, and primitives become STRING, as for age and
        // score, while k_id stays BIGINT. The empty value prefix leaves value column names bare.
        tEnv.executeSql("CREATE CATALOG flat WITH ('type'='kafka', 'properties.bootstrap.servers'='" + BOOTSTRAP
                + "', 'format'='json', 'infer-schema.flatten-nested-columns.enable'='true', "
                + "'infer-schema.primitive-as-string'='true', 'key.fields-prefix'='k_', 'value.fields-prefix'='')");
        assertEquals(Arrays.asList("k_id BIGINT", "name STRING", "age STRING", "addr.city STRING",
                "tags ARRAY<STRING>", "score STRING", "partition INT METADATA", "offset BIGINT METADATA",
                "timestamp TIMESTAMP_LTZ(3) METADATA"), describe("flat", USERS));
    }

    @Test
    public void testCreateTableCreatesTopic() throws Exception {
        String topic = "created_" + RUN;
        // The test expects the new topic to have 2 partitions and a compact cleanup policy for a
        // table with a primary key.
        tEnv.executeSql("CREATE TABLE kc.kafka." + topic + " (id INT NOT NULL, v STRING, PRIMARY KEY (id) NOT ENFORCED)");
        assertEquals(2, admin.describeTopics(Collections.singleton(topic)).allTopicNames().get().get(topic)
                .partitions().size());
        assertEquals("compact", cleanupPolicy(topic));

        // Closed by try-with-resources after the checks. It is given the broker address, the
        // instance ID and the key pair ak/sk that it accepts.
        try (CloudKafkaApiServer cloud = new CloudKafkaApiServer(0, BOOTSTRAP, "instance-1", "ak", "sk")) {
            String cloudTopic = "cloud_" + RUN;
            String group = "catalog-" + RUN;
            CatalogTable table = CatalogTable.of(Schema.newBuilder().column("id", DataTypes.INT().notNull())
                    .primaryKey("id").build(), null, Collections.emptyList(), Collections.emptyMap());
            // Signed with secret 'wrong', so the server reports a signature mismatch; the catalog
            // throws a CatalogException whose cause carries that message.
            KafkaJsonCatalog refused = cloudCatalog(cloud, group, "wrong");
            try {
                refused.createTable(new ObjectPath("kafka", cloudTopic), table, false);
                fail("a request signed with a wrong secret is refused");
            } catch (CatalogException e) {
                assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("signature is not matched"));
            }
            // Closed even after the failure, so its admin client is released before the second
            // catalog opens.
            refused.close();

            KafkaJsonCatalog catalog = cloudCatalog(cloud, group, "sk");
            catalog.createTable(new ObjectPath("kafka", cloudTopic), table, false);
            assertEquals("compact", cleanupPolicy(cloudTopic));
            // reading a table commits the catalog's consumer group, which closing deletes
            catalog.getTable(new ObjectPath("kafka", USERS));
            catalog.close();
            // Lists every group on the broker to confirm that the catalog's group is gone.
            List<String> groups = admin.listConsumerGroups().all().get().stream()
                    .map(ConsumerGroupListing::groupId).collect(Collectors.toList());
            assertFalse(groups.contains(group));
        }
    }

    private static KafkaJsonCatalog cloudCatalog(CloudKafkaApiServer cloud, String group, String secret) {
        KafkaJsonCatalog catalog = new KafkaJsonCatalog("cloud", "kafka", BOOTSTRAP, group, "json", "key_", "value_",
                10, true, new Properties(), false, false, TimestampFormat.SQL, "col",
                new AliyunKafkaClientParams("ak", secret, "instance-1", "http://127.0.0.1:" + cloud.getPort(), "r1"));
        catalog.open();
        return catalog;
    }

    @Test
    public void testCreateTableAsHooks() throws Exception {
        // Reuses catalog kc from setUp; the cast gives access to the hooks.
        KafkaJsonCatalog catalog = (KafkaJsonCatalog) tEnv.getCatalog("kc").get();
        CatalogTable base = CatalogTable.of(Schema.newBuilder().column("id", DataTypes.INT().notNull())
                .column("name", DataTypes.STRING()).primaryKey("id").build(), "users", Collections.emptyList(),
                Collections.singletonMap("sink.parallelism", "2"));
        Map<String, String> databaseProperties = new HashMap<>();
        // {table-name} is replaced by the source table's name, so the source 'users' gives topic
        // ods_users.
        databaseProperties.put("cdas.topic.pattern", "ods_{table-name}");
        // Database options starting with 'properties.' reach the sink's options, while
        // cdas.topic.pattern does not.
        databaseProperties.put("properties.acks", "all");
        CatalogDatabaseImpl database = new CatalogDatabaseImpl(databaseProperties, null);

        CatalogTable sink = catalog.inferTable(new ObjectPath("kafka", "ods_users"), database, base);
        assertEquals("upsert-kafka", sink.getOptions().get("connector"));
        assertEquals("ods_users", sink.getOptions().get("topic"));
        assertEquals("all", sink.getOptions().get("properties.acks"));
        assertEquals("2", sink.getOptions().get("sink.parallelism"));
        assertNull(sink.getOptions().get("cdas.topic.pattern"));
        // Source columns take the catalog's prefixes: the primary key id becomes key_id and name
        // becomes value_name.
        assertEquals("[`key_id` INT NOT NULL, `value_name` STRING]", sink.getUnresolvedSchema().getColumns().toString());
        assertEquals(ObjectIdentifier.of("kc", "kafka", "ods_users"), catalog.inferTableIdentifier(
                ObjectIdentifier.of("kc", "kafka", "users"), database, base));

        // A source without a primary key can't become an upsert sink, so inferTable throws.
        try {
            catalog.inferTable(new ObjectPath("kafka", "t"), database, CatalogTable.of(Schema.newBuilder()
                    .column("id", DataTypes.INT()).build(), null, Collections.emptyList(), Collections.emptyMap()));
            fail("an upsert table needs a primary key");
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage().contains("must have primary keys"));
        }
    }

    @Test
    public void testParseRecordSchema() throws Exception {
        // Prefixes k_ and v_; 'raw' names the raw key column, which becomes k_raw.
        JsonSchemaParser parser = new JsonSchemaParser("k_", "v_", false, false, TimestampFormat.SQL, "raw");
        // A null key gives value columns only and no raw flag.
        KafkaSchema noKey = parser.parseRecordSchema(record(null, "{\"a\":1,\"b\":[1.5]}")).get();
        assertEquals("[`v_a` BIGINT, `v_b` ARRAY<DOUBLE>]", noKey.getSchema().getColumns().toString());
        assertFalse(noKey.getTreatKeyAsRaw());

        // "abc" is not JSON, so the key becomes one BYTES column, the raw flag is set, and that
        // column is the only key field.
        KafkaSchema rawKey = parser.parseRecordSchema(record("abc", "{\"a\":\"x\"}")).get();
        assertEquals("[`k_raw` BYTES, `v_a` STRING]", rawKey.getSchema().getColumns().toString());
        assertTrue(rawKey.getTreatKeyAsRaw());
        assertEquals(Collections.singleton("k_raw"), rawKey.getKeyFieldNames());

        // a value that is not JSON gives the key columns only
        KafkaSchema badValue = parser.parseRecordSchema(record("{\"id\":2}", "{oops")).get();
        // The key still parses, so its column remains.
        assertEquals("[`k_id` BIGINT]", badValue.getSchema().getColumns().toString());
    }

    @Test
    public void testStartOffsetsSpreadTheSampleOverPartitions() {
        KafkaJsonCatalog catalog = (KafkaJsonCatalog) tEnv.getCatalog("kc").get();
        TopicPartition p0 = new TopicPartition("t", 0);
        TopicPartition p1 = new TopicPartition("t", 1);
        TopicPartition p2 = new TopicPartition("t", 2);
        // Partition sizes are 2, 5 and 100 records, 107 in all.
        Map<TopicPartition, Long> begin = offsets(p0, 0L, p1, 10L, p2, 0L);
        Map<TopicPartition, Long> end = offsets(p0, 2L, p1, 15L, p2, 100L);
        // The expected fetch is 10 here; for sizes 3 and 4 below it is their total, 7.
        assertEquals(10, catalog.getExpectedFetchSize(begin, end));
        // Offsets 0 to 2 on p0 give 2 records, 11 to 15 on p1 give 4, and 96 to 100 on p2 give 4,
        // which makes 10 in all.
        assertEquals(offsets(p0, 0L, p1, 11L, p2, 96L), catalog.getStartOffsets(begin, end, 10));
        assertEquals(7, catalog.getExpectedFetchSize(offsets(p0, 0L, p1, 0L), offsets(p0, 3L, p1, 4L)));

        // partitions whose sizes differ by more than an int holds
        Map<TopicPartition, Long> huge = offsets(p0, 3_000_000_001L, p1, 1L);
        // p0 holds 3,000,000,001 records, more than Integer.MAX_VALUE (2,147,483,647). The
        // expected split is 9 records from p0, starting at 2,999,999,992, and 1 from p1.
        assertEquals(offsets(p0, 2_999_999_992L, p1, 0L),
                catalog.getStartOffsets(offsets(p0, 0L, p1, 0L), huge, 10));
    }

    /**
     * Arguments alternate partition and Long offset. Literals must be written as long, such as 0L,
     * or the cast fails; an odd count runs past the array's end.
     */
    private static Map<TopicPartition, Long> offsets(Object... partitionsAndOffsets) {
        Map<TopicPartition, Long> offsets = new HashMap<>();
        for (int i = 0; i < partitionsAndOffsets.length; i += 2) {
            offsets.put((TopicPartition) partitionsAndOffsets[i], (Long) partitionsAndOffsets[i + 1]);
        }
        return offsets;
    }

    private static ConsumerRecord<byte[], byte[]> record(String key, String value) {
        // Topic t, partition 0, offset 0. A null key stays null, while the value must not be null.
        return new ConsumerRecord<>("t", 0, 0L, key == null ? null : key.getBytes(StandardCharsets.UTF_8),
                value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens a new producer for each record. get waits up to 30 seconds for the broker's
     * acknowledgement, so the record is written before send returns.
     */
    static void send(String topic, String key, String value) throws Exception {
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", BOOTSTRAP);
        try (KafkaProducer<byte[], byte[]> producer =
                new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer())) {
            producer.send(new ProducerRecord<>(topic, key == null ? null : key.getBytes(StandardCharsets.UTF_8),
                    value.getBytes(StandardCharsets.UTF_8))).get(30, TimeUnit.SECONDS);
        }
    }

    private static String cleanupPolicy(String topic) throws Exception {
        ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
        // Reads the topic's cleanup.policy config as the broker reports it.
        return admin.describeConfigs(Collections.singleton(resource)).all().get().get(resource)
                .get("cleanup.policy").value();
    }

    private static CatalogTable table(String catalog, String topic) throws Exception {
        // Every table lives in database kafka.
        return (CatalogTable) tEnv.getCatalog(catalog).get().getTable(new ObjectPath("kafka", topic));
    }

    /** Each column as name, type, NOT NULL if so, and METADATA for metadata columns. */
    private static List<String> describe(String catalog, String topic) {
        // Backquotes let topic names pass as identifiers. DESCRIBE gives the name in field 0, the
        // type in field 1 and the nullable flag in field 2; field 4 starts with METADATA for
        // metadata columns.
        return CollectionUtil.iteratorToList(tEnv.executeSql("DESCRIBE " + catalog + ".kafka.`" + topic + "`")
                .collect()).stream()
                .map(row -> row.getField(0) + " " + row.getField(1)
                        + (Boolean.TRUE.equals(row.getField(2)) ? "" : " NOT NULL")
                        + (String.valueOf(row.getField(4)).startsWith("METADATA") ? " METADATA" : ""))
                .collect(Collectors.toList());
    }

    private static List<String> rows(String sql) {
        // Each row as Row.toString prints it, such as "+I[kafka]".
        return CollectionUtil.iteratorToList(tEnv.executeSql(sql).collect()).stream()
                .map(Row::toString).collect(Collectors.toList());
    }
}
