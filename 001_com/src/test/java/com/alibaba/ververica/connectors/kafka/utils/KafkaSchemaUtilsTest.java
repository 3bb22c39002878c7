/*
 * Checks three helpers of KafkaSchemaUtils. mergeSchema combines two sampled schemas by widening
 * conflicting column types. generateKafkaSchemaForCatalog turns a merged schema into a table
 * schema with key columns, a primary key and metadata columns. checkFieldConflict rejects a schema
 * that names a column twice.
 */
package com.alibaba.ververica.connectors.kafka.utils;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.ValidationException;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** How the schemas of sampled records merge into a table schema. */
public class KafkaSchemaUtilsTest {

    @Test
    public void testMergeWidensTypes() {
        Schema first = Schema.newBuilder()
                .column("n", DataTypes.BIGINT())
                .column("r", DataTypes.ROW(DataTypes.FIELD("a", DataTypes.BIGINT())))
                .column("arr", DataTypes.ARRAY(DataTypes.BIGINT()))
                .column("s", DataTypes.BIGINT())
                .build();
        Schema second = Schema.newBuilder()
                .column("x", DataTypes.BOOLEAN())
                .column("n", DataTypes.DOUBLE())
                .column("r", DataTypes.ROW(DataTypes.FIELD("b", DataTypes.STRING()), DataTypes.FIELD("a", DataTypes.BIGINT())))
                .column("arr", DataTypes.ARRAY(DataTypes.STRING()))
                .column("s", DataTypes.BOOLEAN())
                .build();
        // Columns keep the order of the first schema, and x, which is new, is appended. n (BIGINT
        // with DOUBLE) widens to DOUBLE, and the row fields merge by name with a first.
        // ARRAY<BIGINT> with ARRAY<STRING> becomes ARRAY<STRING>, and s (BIGINT with BOOLEAN)
        // falls back to STRING.
        assertEquals("[`n` DOUBLE, `r` ROW<`a` BIGINT, `b` STRING>, `arr` ARRAY<STRING>, `s` STRING, `x` BOOLEAN]",
                KafkaSchemaUtils.mergeSchema(first, second).getColumns().toString());
    }

    @Test
    public void testFinalSchemaAndConflicts() {
        Schema merged = Schema.newBuilder()
                .column("value_v", DataTypes.STRING())
                .column("key_id", DataTypes.BIGINT())
                .build();
        // key_id is passed both as a key column and as the primary key. It moves to the front and
        // becomes NOT NULL, the value column follows, and the offset, partition and timestamp
        // metadata columns come last.
        Schema table = KafkaSchemaUtils.generateKafkaSchemaForCatalog(
                merged, new LinkedHashSet<>(Arrays.asList("key_id")), new String[] {"key_id"});
        assertEquals("[`key_id` BIGINT NOT NULL, `value_v` STRING, `partition` METADATA VIRTUAL, "
                        + "`offset` METADATA VIRTUAL, `timestamp` METADATA VIRTUAL]",
                table.getColumns().toString());
        assertEquals(Arrays.asList("key_id"), table.getPrimaryKey().get().getColumnNames());

        try {
            // The two id columns differ only in type, yet the name alone counts as a conflict, and
            // the error message suggests key and value prefixes.
            KafkaSchemaUtils.checkFieldConflict(Schema.newBuilder()
                    .column("id", DataTypes.BIGINT()).column("id", DataTypes.STRING()).build());
            fail("a column name twice is a conflict");
        } catch (ValidationException e) {
            assertEquals("The column 'id' occurs twice: set key and value prefixes that tell key and value "
                    + "columns apart.", e.getMessage());
        }
    }
}
