/*
 * Runs the schema-evolving Kafka deserializer and serializer against a broker at BOOTSTRAP. The
 * source test writes raw JSON records whose values change shape, reads them through a bounded
 * KafkaSource built from deserializer(), and renders each SourceRecord with format. The sink test
 * registers schema versions for TABLE with SchemaClient and turns SinkRecords into producer
 * records with the serializer from serializer(). It sends them with a plain producer, reads the
 * bytes back with readBack, and then checks how the serializer's per-schema cache evicts entries.
 * JsonValues infers a schema from each JSON value, while JsonRecords writes a row as JSON named
 * after its schema's columns.
 */
package org.apache.flink.streaming.connectors.kafka.table;

import org.apache.flink.api.common.ExecutionConfig;
import org.apache.flink.api.common.TaskInfoImpl;
import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.functions.util.RuntimeUDFContext;
import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.serialization.RuntimeContextInitializationContextAdapters;
import org.apache.flink.api.common.serialization.SerializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.connector.kafka.sink.KafkaRecordSerializationSchema;
import org.apache.flink.connector.kafka.source.KafkaSource;
import org.apache.flink.connector.kafka.source.enumerator.initializer.OffsetsInitializer;
import org.apache.flink.connector.kafka.source.reader.deserializer.KafkaRecordDeserializationSchema;
import org.apache.flink.formats.common.TimestampFormat;
import org.apache.flink.formats.json.JsonFormatOptions;
import org.apache.flink.formats.json.JsonRowDataDeserializationSchema;
import org.apache.flink.formats.json.JsonRowDataSerializationSchema;
import org.apache.flink.formats.json.JsonToRowDataInSourceRecordConverters;
import org.apache.flink.formats.json.JsonToSourceRecordConverter;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.TopicPartition;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.flink.metrics.groups.UnregisteredMetricsGroup;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.JsonParser;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.data.GenericMapData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SchemaAwareSinkRecord;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.data.SourceRecord;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.evolution.SchemaClient;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LocalZonedTimestampType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.CollectionUtil;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The schema-evolving Kafka deserializer and serializer, against the broker that services.sh starts. */
public class DynamicEvolvingKafkaTest {

    /**
     * The KAFKA_PORT environment variable overrides the port, which defaults to 19092. The catalog
     * test imports this constant as well.
     */
    static final String BOOTSTRAP = "127.0.0.1:" + System.getenv().getOrDefault("KAFKA_PORT", "19092");
    private static final ObjectPath TABLE = new ObjectPath("db", "users");
    /**
     * A single runtime context, for subtask 0 of a parallelism-1 task named "sink", is shared by
     * the serializer's open call and every sink context.
     */
    private static final RuntimeContext RUNTIME_CONTEXT = new RuntimeUDFContext(new TaskInfoImpl("sink", 1, 0, 1, 0),
            DynamicEvolvingKafkaTest.class.getClassLoader(), new ExecutionConfig(), new HashMap<>(), new HashMap<>(),
            UnregisteredMetricsGroup.createOperatorMetricGroup());

    @Test
    public void testSourceReadsRecordsWhoseSchemaEvolves() throws Exception {
        // A random topic keeps the expected offsets 0 to 3 free of records from earlier runs.
        String topic = "evolving_" + UUID.randomUUID();
        try (KafkaProducer<byte[], byte[]> producer = producer()) {
            // Every key carries an id, but the values differ: one field, two fields, a null
            // tombstone and a nested object. This produces the four schemas expected below.
            send(producer, topic, "{\"id\":1}", "{\"name\":\"a\"}");
            send(producer, topic, "{\"id\":2}", "{\"name\":\"b\",\"age\":3}");
            send(producer, topic, "{\"id\":3}", null);
            send(producer, topic, "{\"id\":4}", "{\"addr\":{\"city\":\"x\"}}");
        }
        // setBounded(latest) stops the source after the four records, so executeAndCollect ends
        // instead of waiting forever.
        KafkaSource<SourceRecord> source = KafkaSource.<SourceRecord>builder()
                .setBootstrapServers(BOOTSTRAP)
                .setTopics(topic)
                .setGroupId("evolving-test")
                .setStartingOffsets(OffsetsInitializer.earliest())
                .setBounded(OffsetsInitializer.latest())
                .setDeserializer(KafkaRecordDeserializationSchema.of(deserializer("v_")))
                .build();
        // without object reuse, records are copied between operators, nested schemas included
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment().setParallelism(1);
        // Parallelism 1 and a single partition keep the collected strings in offset order, which
        // the list comparison depends on.
        List<String> records = CollectionUtil.iteratorToList(env
                .fromSource(source, WatermarkStrategy.noWatermarks(), "kafka")
                .map(DynamicEvolvingKafkaTest::format)
                .executeAndCollect());
        // The key column id stays unprefixed, and value columns get v_. The tombstone yields only
        // the key and metadata, the nested object becomes the row +I(x), and offsets run 0 to 3.
        assertEquals(Arrays.asList(
                "id=1, v_name=a, offset=0, timestamp=<set>",
                "id=2, v_name=b, v_age=3, offset=1, timestamp=<set>",
                "id=3, offset=2, timestamp=<set>",
                "id=4, v_addr=+I(x), offset=3, timestamp=<set>"), records);
    }

    @Test
    public void testSinkWritesRecordsOfEachSchema() throws Exception {
        String topic = "evolving_sink_" + UUID.randomUUID();
        // Version 2 adds age to version 1. Each SinkRecord below names the version its row
        // follows.
        SchemaClient.register(TABLE, 1, SchemaSpec.newBuilder()
                .column("id", DataTypes.INT()).column("name", DataTypes.STRING()).build());
        SchemaClient.register(TABLE, 2, SchemaSpec.newBuilder()
                .column("id", DataTypes.INT()).column("name", DataTypes.STRING()).column("age", DataTypes.INT()).build());
        DynamicEvolvingKafkaRecordSerializationSchema serializer = serializer(topic);
        KafkaRecordSerializationSchema.KafkaSinkContext context = sinkContext();

        // The header map h to the bytes of "x" travels as the last column of every row, and
        // readBack prints it as h=x.
        GenericMapData headers = new GenericMapData(Collections.singletonMap(
                StringData.fromString("h"), "x".getBytes(StandardCharsets.UTF_8)));
        // The row fields are id, name, the timestamp and the headers. The two metadata values
        // trail the data columns in the order given to the serializer, "timestamp" and then
        // "headers".
        GenericRowData deleted = GenericRowData.ofKind(RowKind.DELETE, 1, StringData.fromString("a"),
                TimestampData.fromEpochMillis(3000), headers);
        try (KafkaProducer<byte[], byte[]> producer = producer()) {
            for (SinkRecord record : Arrays.asList(
                    new SinkRecord(TABLE, 1, GenericRowData.of(1, StringData.fromString("a"),
                            TimestampData.fromEpochMillis(1000), headers)),
                    new SinkRecord(TABLE, 2, GenericRowData.of(2, StringData.fromString("b"), 30,
                            TimestampData.fromEpochMillis(2000), headers)),
                    new SinkRecord(TABLE, 1, deleted))) {
                // serialize returns a producer record that is sent synchronously, so the three
                // records land at consecutive offsets in order.
                producer.send(serializer.serialize(record, context, null)).get(30, TimeUnit.SECONDS);
            }
        }
        // The key JSON holds id alone, and the value omits id because of EXCEPT_KEY. The Kafka
        // timestamp comes from the timestamp column, and the DELETE row is written with a null
        // value.
        assertEquals(Arrays.asList(
                "{\"id\":1} {\"name\":\"a\"} 1000 h=x",
                "{\"id\":2} {\"name\":\"b\",\"age\":30} 2000 h=x",
                "{\"id\":1} null 3000 h=x"), readBack(topic, 3));

        // the cache keeps 50 schemas: the least recently used (1: a tombstone reads no value type) leaves
        // with all its parts
        for (int id = 3; id <= 51; id++) {
            // Versions 3 to 51 add 49 more schemas to the two already seen. That makes 51 versions
            // for a 50-entry cache, so exactly one has to leave, and the assertions below show it
            // is version 1.
            SchemaClient.register(TABLE, id, SchemaSpec.newBuilder().column("id", DataTypes.INT()).build());
            serializer.serialize(new SinkRecord(TABLE, id, GenericRowData.of(id, TimestampData.fromEpochMillis(0),
                    headers)), context, null);
        }
        DynamicEvolvingKafkaRecordSerializationSchema.EvolvingSerializationSchemaCache cache =
                serializer.getEvolvingSerializationSchemaCache();
        assertFalse(cache.contains(1));
        // Every lookup for an evicted version returns null: key getters, value getters and
        // metadata position alike.
        assertNull(cache.getKeyFieldGetters(1));
        assertNull(cache.getValueFieldGetters(1));
        assertNull(cache.getMetadataPosition(1));
        assertTrue(cache.contains(2) && cache.contains(51));
        // Version 2 has two value getters, name and age, because EXCEPT_KEY leaves id to the key.
        assertEquals(2, cache.getValueFieldGetters(2).length);
    }

    /** Reads (offset and timestamp as metadata) with a JSON key (id) and values prefixed with the prefix. */
    static DynamicEvolvingKafkaDeserializationSchema deserializer(String valuePrefix) {
        // The key type mirrors the JSON key {"id":n}. The metadata converters below must follow
        // the same order as the metadataType fields, offset and then timestamp.
        RowType keyType = RowType.of(new LogicalType[] {new BigIntType()}, new String[] {"id"});
        RowType metadataType = RowType.of(new LogicalType[] {new BigIntType(), new LocalZonedTimestampType(3)},
                new String[] {"offset", "timestamp"});
        // The key bytes go through the fixed-type JSON deserializer, and the value bytes go
        // through JsonValues, whose columns are prefixed with valuePrefix.
        return new DynamicEvolvingKafkaDeserializationSchema(
                new JsonRowDataDeserializationSchema(keyType, InternalTypeInfo.of(keyType), false, false,
                        TimestampFormat.SQL),
                new JsonValues(),
                new DynamicKafkaDeserializationSchema.MetadataConverter[] {
                    KafkaDynamicSource.ReadableMetadata.OFFSET.converter,
                    KafkaDynamicSource.ReadableMetadata.TIMESTAMP.converter
                },
                TABLE, keyType, metadataType, valuePrefix, TypeInformation.of(SourceRecord.class));
    }

    /** Each column as name=value; timestamps are only said to be set. */
    static String format(SourceRecord record) {
        // Null columns are skipped, so value fields absent from a record do not appear. Timestamps
        // print as <set> because their values come from the broker's clock.
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < record.getSchema().getColumnCount(); i++) {
            // A field getter is built for each column from that column's logical type and
            // position, because every record can carry a different schema.
            Object value = RowData.createFieldGetter(
                    record.getSchema().getColumnDataTypes().get(i).getLogicalType(), i).getFieldOrNull(record.getRow());
            if (value != null) {
                columns.add(record.getSchema().getColumnNames().get(i) + "="
                        + (value instanceof TimestampData ? "<set>" : value));
            }
        }
        return String.join(", ", columns);
    }

    private static DynamicEvolvingKafkaRecordSerializationSchema serializer(String topic) throws Exception {
        // The key is the INT id. EXCEPT_KEY keeps id out of the value, and "timestamp" and
        // "headers" name the metadata columns that trail each row.
        RowType keyType = RowType.of(new LogicalType[] {new IntType()}, new String[] {"id"});
        DynamicEvolvingKafkaRecordSerializationSchema serializer = new DynamicEvolvingKafkaRecordSerializationSchema(
                topic, KafkaConnectorOptions.ValueFieldsStrategy.EXCEPT_KEY, null, null, Collections.singletonList("id"),
                null, new JsonRowDataSerializationSchema(keyType, TimestampFormat.SQL,
                        JsonFormatOptions.MapNullKeyMode.FAIL, "null", false, false),
                new JsonRecords(), true, Arrays.asList("timestamp", "headers"), true);
        // open has to run before serialize. It receives the same runtime context that the sink
        // context offers.
        serializer.open(RuntimeContextInitializationContextAdapters.serializationAdapter(RUNTIME_CONTEXT), sinkContext());
        return serializer;
    }

    /** A sink context that offers the runtime context, as the sinks of a vendor's fork do. */
    private static KafkaRecordSerializationSchema.KafkaSinkContext sinkContext() {
        // One parallel instance writes to a topic reported as having only partition 0.
        return new KafkaConnectorForkUtil.RuntimeContextSinkContext() {
            @Override
            public Optional<RuntimeContext> getRuntimeContext() {
                return Optional.of(RUNTIME_CONTEXT);
            }

            @Override
            public int getParallelInstanceId() {
                return 0;
            }

            @Override
            public int getNumberOfParallelInstances() {
                return 1;
            }

            @Override
            public int[] getPartitionsForTopic(String topic) {
                return new int[] {0};
            }
        };
    }

    /**
     * readBack assigns partition 0, seeks to the beginning and polls until count records arrive or
     * 30 seconds pass. It may return fewer records, and the caller's assertion then fails.
     */
    private static List<String> readBack(String topic, int count) {
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", BOOTSTRAP);
        List<String> records = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer =
                new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            consumer.assign(Collections.singletonList(new TopicPartition(topic, 0)));
            consumer.seekToBeginning(consumer.assignment());
            long deadline = System.currentTimeMillis() + 30_000;
            while (records.size() < count && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(200))) {
                    // Only the first header is read, because every record here is written with the
                    // single header h.
                    records.add(text(record.key()) + " " + text(record.value()) + " " + record.timestamp() + " "
                            + record.headers().iterator().next().key() + "=" + text(record.headers().iterator().next().value()));
                }
            }
        }
        return records;
    }

    private static String text(byte[] bytes) {
        // A null tombstone value prints as "null", as in the expected DELETE line.
        return bytes == null ? "null" : new String(bytes, StandardCharsets.UTF_8);
    }

    static KafkaProducer<byte[], byte[]> producer() {
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", BOOTSTRAP);
        return new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer());
    }

    static void send(KafkaProducer<byte[], byte[]> producer, String topic, String key, String value) throws Exception {
        // Partition 0 is named explicitly, and waiting up to 30 seconds for each acknowledgement
        // fixes the order and offsets of the records.
        producer.send(new ProducerRecord<>(topic, 0, key.getBytes(StandardCharsets.UTF_8),
                value == null ? null : value.getBytes(StandardCharsets.UTF_8))).get(30, TimeUnit.SECONDS);
    }

    /** A JSON value format that reads each object with the schema inferred from it. */
    static class JsonValues implements DeserializationSchema<SourceRecord> {

        private static final long serialVersionUID = 1L;

        private static final ObjectMapper MAPPER = new ObjectMapper();

        /**
         * The empty RowType gives no fixed value type, so each record's schema is inferred from
         * its own JSON object.
         */
        private final JsonToSourceRecordConverter converter = new JsonToSourceRecordConverter(TABLE,
                new RowType(Collections.emptyList()), new JsonToRowDataInSourceRecordConverters(
                        false, false, TimestampFormat.SQL, java.time.ZoneId.of("UTC")), false, false, false);

        @Override
        public SourceRecord deserialize(byte[] message) throws java.io.IOException {
            // A null message, which is a tombstone, yields no value record, and the output holds
            // only the key and metadata columns.
            if (message == null) {
                return null;
            }
            try (JsonParser parser = MAPPER.getFactory().createParser(message)) {
                // nextToken moves the parser onto the object's first token before the converter
                // reads it.
                parser.nextToken();
                return converter.convert(parser);
            }
        }

        @Override
        public boolean isEndOfStream(SourceRecord nextElement) {
            // The stream never ends from the content of a record. The source's bounded offsets
            // stop it instead.
            return false;
        }

        @Override
        public TypeInformation<SourceRecord> getProducedType() {
            return TypeInformation.of(SourceRecord.class);
        }
    }

    /** A JSON value format that writes each row with the names of its schema. */
    static class JsonRecords implements SerializationSchema<SchemaAwareSinkRecord> {

        private static final long serialVersionUID = 1L;

        @Override
        public byte[] serialize(SchemaAwareSinkRecord record) {
            // Strings are quoted, and every other value uses its toString. For example, version 2
            // writes {"name":"b","age":30}.
            List<String> fields = new ArrayList<>();
            for (int i = 0; i < record.getSchema().getColumnCount(); i++) {
                Object value = RowData.createFieldGetter(record.getSchema().getColumnDataTypes().get(i).getLogicalType(), i)
                        .getFieldOrNull(record.getRow());
                fields.add("\"" + record.getSchema().getColumnNames().get(i) + "\":"
                        + (value instanceof StringData ? "\"" + value + "\"" : value));
            }
            return ("{" + String.join(",", fields) + "}").getBytes(StandardCharsets.UTF_8);
        }
    }
}
