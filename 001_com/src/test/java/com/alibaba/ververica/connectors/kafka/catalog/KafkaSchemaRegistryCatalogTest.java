/*
 * Tests a Kafka catalog that takes its table schemas from a schema registry and uses the
 * avro-confluent format. setUp creates three topics on the broker at BOOTSTRAP and starts a
 * SchemaRegistryServer. It registers value and key subjects for the orders topic and only a value
 * subject for the events topic, leaves the third topic unregistered, and then creates catalog kr
 * pointing at the registry URL. Both tests share the static registry and TableEnvironment, so
 * setUp has to run before them, and tearDown closes the registry afterwards. One test checks the
 * columns, options and key fields of the derived tables. The other checks the CatalogException
 * raised when a subject is missing or the registry cannot be reached.
 */
package com.alibaba.ververica.connectors.kafka.catalog;

import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.AdminClient;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.NewTopic;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.flink.util.CollectionUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.kafka.SchemaRegistryServer;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.alibaba.ververica.connectors.kafka.catalog.KafkaJsonCatalogTest.BOOTSTRAP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Kafka catalog whose table schemas come from a schema registry (the stand-in server). */
public class KafkaSchemaRegistryCatalogTest {

    /**
     * An eight-character random suffix gives each run its own topic names, so createTopics does
     * not collide with topics that earlier runs left on the shared broker.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static final String ORDERS = "orders_" + RUN;
    private static final String EVENTS = "events_" + RUN;
    private static final String UNREGISTERED = "unregistered_" + RUN;

    private static SchemaRegistryServer registry;
    private static TableEnvironment tEnv;

    @BeforeClass
    public static void setUp() throws Exception {
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", BOOTSTRAP);
        try (AdminClient admin = AdminClient.create(props)) {
            // Calling all().get() blocks until all three topics exist, each with one partition and
            // replication factor 1, before any subject or catalog refers to them.
            admin.createTopics(Arrays.asList(new NewTopic(ORDERS, 1, (short) 1), new NewTopic(EVENTS, 1, (short) 1),
                    new NewTopic(UNREGISTERED, 1, (short) 1))).all().get();
        }
        // The registry is given port 0, and every later use of its address comes from getUrl
        // rather than a fixed port.
        registry = new SchemaRegistryServer(0);
        // Subjects are named topic plus "-value" or "-key". This value schema covers a nested
        // record, an array, a map and a nullable union, and the DESCRIBE assertion expects each of
        // them as a Flink type.
        registry.register(ORDERS + "-value", "{\"type\":\"record\",\"name\":\"Order\",\"fields\":["
                + "{\"name\":\"item\",\"type\":\"string\"},"
                + "{\"name\":\"buyer\",\"type\":{\"type\":\"record\",\"name\":\"Buyer\",\"fields\":[{\"name\":\"city\",\"type\":\"string\"}]}},"
                + "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":\"string\"}},"
                + "{\"name\":\"attrs\",\"type\":{\"type\":\"map\",\"values\":\"long\"}},"
                + "{\"name\":\"note\",\"type\":[\"null\",\"string\"]}]}");
        // Only ORDERS gets a key subject. EVENTS has a value subject alone, and UNREGISTERED has
        // none.
        registry.register(ORDERS + "-key", "{\"type\":\"record\",\"name\":\"Key\",\"fields\":[{\"name\":\"id\",\"type\":\"long\"}]}");
        registry.register(EVENTS + "-value", "{\"type\":\"record\",\"name\":\"Event\",\"fields\":[{\"name\":\"n\",\"type\":\"int\"}]}");
        tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        tEnv.executeSql("CREATE CATALOG kr WITH ('type'='kafka', 'properties.bootstrap.servers'='" + BOOTSTRAP
                + "', 'format'='avro-confluent', 'url'='" + registry.getUrl() + "')");
    }

    @AfterClass
    public static void tearDown() {
        registry.close();
    }

    @Test
    public void testTablesFromRegisteredSchemas() throws Exception {
        // containsAll is used rather than equality because the shared broker may also hold topics
        // that other tests created.
        assertTrue(rows("SHOW TABLES FROM kr.kafka").containsAll(Arrays.asList("+I[" + ORDERS + "]", "+I[" + EVENTS + "]")));
        // Value fields get the value_ prefix and key fields get key_, followed by the partition,
        // offset and timestamp metadata columns. Plain Avro types come out NOT NULL, array items
        // and map values included, while the ["null","string"] union becomes a nullable STRING.
        assertEquals(Arrays.asList("+I[value_item, STRING, false]", "+I[value_buyer, ROW<`city` STRING NOT NULL>, false]",
                "+I[value_tags, ARRAY<STRING NOT NULL>, false]", "+I[value_attrs, MAP<STRING NOT NULL, BIGINT NOT NULL>, false]",
                "+I[value_note, STRING, true]", "+I[key_id, BIGINT, false]", "+I[partition, INT, true]",
                "+I[offset, BIGINT, true]", "+I[timestamp, TIMESTAMP_LTZ(3), true]"),
                CollectionUtil.iteratorToList(tEnv.executeSql("DESCRIBE kr.kafka.`" + ORDERS + "`").collect()).stream()
                        .map(row -> "+I[" + row.getField(0) + ", " + row.getField(1) + ", " + row.getField(2) + "]")
                        .collect(Collectors.toList()));
        CatalogTable orders = (CatalogTable) tEnv.getCatalog("kr").get().getTable(new ObjectPath("kafka", ORDERS));
        // The derived table points both the value and key formats at the same registry URL, and
        // key.fields names the prefixed key column.
        assertEquals(registry.getUrl(), orders.getOptions().get("value.avro-confluent.url"));
        assertEquals(registry.getUrl(), orders.getOptions().get("key.avro-confluent.url"));
        assertEquals("key_id", orders.getOptions().get("key.fields"));

        CatalogTable events = (CatalogTable) tEnv.getCatalog("kr").get().getTable(new ObjectPath("kafka", EVENTS));
        // Without a key subject, no key format option is set, and the schema holds only the
        // prefixed value column and the three metadata columns.
        assertFalse(events.getOptions().containsKey("key.avro-confluent.url"));
        assertEquals("[`value_n` INT NOT NULL, `partition` METADATA VIRTUAL, `offset` METADATA VIRTUAL, "
                + "`timestamp` METADATA VIRTUAL]", events.getUnresolvedSchema().getColumns().toString());
    }

    @Test
    public void testMissingSubjectAndRegistryDown() throws Exception {
        // The topic exists, but the registry holds no subject for it, so the lookup fails with the
        // registry's not-found cause.
        assertFails("kr", UNREGISTERED, "Subject not found.");
        // try-with-resources closes this server as soon as catalog kdown has been created with its
        // URL. A later table lookup through kdown then finds nothing listening and fails with a
        // ConnectException cause.
        try (SchemaRegistryServer down = new SchemaRegistryServer(0)) {
            tEnv.executeSql("CREATE CATALOG kdown WITH ('type'='kafka', 'properties.bootstrap.servers'='" + BOOTSTRAP
                    + "', 'format'='avro-confluent', 'url'='" + down.getUrl() + "')");
        }
        assertFails("kdown", EVENTS, "ConnectException");
    }

    /**
     * The message must start with the prefix naming the topic, and the cause's toString must
     * contain the given text. The AssertionError thrown by fail is not a CatalogException, so it
     * escapes the catch and fails the test.
     */
    private static void assertFails(String catalog, String topic, String cause) throws Exception {
        try {
            tEnv.getCatalog(catalog).get().getTable(new ObjectPath("kafka", topic));
            fail("the table can't be read");
        } catch (CatalogException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed getting table " + topic + " from schema registry"));
            assertTrue(e.getCause().toString(), e.getCause().toString().contains(cause));
        }
    }

    /**
     * Each result row becomes its toString form, such as "+I[orders_1a2b3c4d]", which is the form
     * the SHOW TABLES check matches against.
     */
    private static List<String> rows(String sql) {
        return CollectionUtil.iteratorToList(tEnv.executeSql(sql).collect()).stream()
                .map(Object::toString).collect(Collectors.toList());
    }
}
