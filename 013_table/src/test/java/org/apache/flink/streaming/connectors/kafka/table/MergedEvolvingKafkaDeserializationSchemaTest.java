/*
 * Checks that MergedEvolvingKafkaDeserializationSchema hands each Kafka record to the deserializer
 * of every table reading its topic. A table may list its topics or match them with a pattern. A
 * topic that no table reads raises a TableException. Each stub deserializer builds a record
 * carrying its own table path and the value's text, so an output such as db.a: v1 shows which
 * table took the record.
 */
package org.apache.flink.streaming.connectors.kafka.table;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.data.SourceRecord;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** A merged source's records go to the tables whose topics, listed or matched, they come from. */
public class MergedEvolvingKafkaDeserializationSchemaTest {

    @Test
    public void testRecordsGoToTheirTables() throws Exception {
        // A LinkedHashMap keeps insertion order, and the two results for t2 are expected in that
        // order, a before c.
        Map<ObjectPath, KafkaTableSpec> tables = new LinkedHashMap<>();
        tables.put(path("a"), new KafkaTableSpec(Arrays.asList("t1", "t2"), null, table("a")));
        // Table b lists no topics and reads only what matches t.x: a t, any one character, then an
        // x.
        tables.put(path("b"), new KafkaTableSpec(Collections.emptyList(), Pattern.compile("t.x"), table("b")));
        // c also lists t2, so t2 belongs to two tables.
        tables.put(path("c"), new KafkaTableSpec(Collections.singletonList("t2"), null, table("c")));
        MergedEvolvingKafkaDeserializationSchema merged =
                new MergedEvolvingKafkaDeserializationSchema(tables, TypeInformation.of(SourceRecord.class));
        // Opened before any record is deserialized, with a null context.
        merged.open(null);

        assertEquals(Collections.singletonList("db.a: v1"), deserialize(merged, "t1", "v1"));
        // t2 goes to a and c; t.x does not match it, since the name has only two characters.
        assertEquals(Arrays.asList("db.a: v2", "db.c: v2"), deserialize(merged, "t2", "v2"));
        // tax matches t.x and no listed topic, so only b receives it.
        assertEquals(Collections.singletonList("db.b: v3"), deserialize(merged, "tax", "v3"));
        try {
            // a pattern must match the whole topic name
            deserialize(merged, "taxes", "v4");
            fail("no table reads the topic");
        } catch (TableException e) {
            assertEquals("Don't find the deserializer for the topic: taxes. This should never happen, please "
                    + "report a bug issue.", e.getMessage());
        }
    }

    private static List<String> deserialize(MergedEvolvingKafkaDeserializationSchema merged, String topic, String value)
            throws Exception {
        List<String> out = new ArrayList<>();
        // The record has partition 0, offset 0, a null key and the value as UTF-8 bytes.
        merged.deserialize(new ConsumerRecord<>(topic, 0, 0L, null, value.getBytes(StandardCharsets.UTF_8)),
                new Collector<SourceRecord>() {
                    @Override
                    public void collect(SourceRecord record) {
                        // Renders the record's table path, such as db.a, and its first field.
                        out.add(record.getTablePath() + ": " + record.getRow().getString(0));
                    }

                    @Override
                    public void close() {}
                });
        return out;
    }

    private static ObjectPath path(String table) {
        return new ObjectPath("db", table);
    }

    /** The deserializer of a table whose records hold the value's text. */
    private static DynamicEvolvingKafkaDeserializationSchema table(String name) {
        // The inner schema turns the bytes back into text in a single column v and stamps
        // path(name), the same path the map uses for this table.
        return new DynamicEvolvingKafkaDeserializationSchema(null, new DeserializationSchema<SourceRecord>() {
            @Override
            public SourceRecord deserialize(byte[] message) {
                return new SourceRecord(path(name), SchemaSpec.newBuilder().column("v", DataTypes.STRING()).build(),
                        GenericRowData.of(StringData.fromString(new String(message, StandardCharsets.UTF_8))));
            }

            @Override
            public boolean isEndOfStream(SourceRecord nextElement) {
                return false;
            }

            @Override
            public TypeInformation<SourceRecord> getProducedType() {
                return TypeInformation.of(SourceRecord.class);
            }
        }, new DynamicKafkaDeserializationSchema.MetadataConverter[0], path(name), new RowType(Collections.emptyList()),
                new RowType(Collections.emptyList()), null, TypeInformation.of(SourceRecord.class));
    }
}
