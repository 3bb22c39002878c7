/*
 * Exercises DefaultSourceCollector through a helper that splits lines on newlines and fields on
 * pipes, decodes UTF-8, and adds one metadata column from the message's "tag" property. Also
 * checks that SourceUtils.modAssign gives each partition to exactly one subtask.
 */
package com.alibaba.ververica.connectors.common.source;

import com.alibaba.ververica.connectors.common.source.message.BytesMessage;
import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector;
import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector.MetadataConverter;

import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.DateType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.TimestampType;
import org.apache.flink.table.types.logical.VarBinaryType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.flink.api.common.functions.util.ListCollector;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** How messages become rows, and how partitions are spread over subtasks. */
public class SourceRulesTest {

    private static List<RowData> collect(String lengthCheck, String body, LogicalType... types) throws IOException {
        // Reads the "tag" property, which is set to "T" below, so every row ends with "T".
        MetadataConverter tag = message -> message.getProperty("tag");
        DefaultSourceCollector collector =
                new DefaultSourceCollector(RowType.of(types), "\n", "|", "UTF-8", lengthCheck, true,
                        new MetadataConverter[] {tag});
        BytesMessage message = new BytesMessage();
        message.setPayload(body.getBytes(StandardCharsets.UTF_8));
        message.setProperty("tag", "T");
        List<RowData> rows = new ArrayList<>();
        collector.collect(message, new ListCollector<>(rows));
        return rows;
    }

    @Test
    public void testTextBecomesRows() throws Exception {
        // Gives three rows: the blank line is skipped, "b|x" is padded under NONE, and the
        // seven-field third line is cut to five.
        List<RowData> rows = collect("none", "a|1|2.50|2024-01-02|2024-01-02 03:04:05\n\nb|x\nc|3|1|2|3|4|5",
                new VarCharType(5), new BigIntType(), new DecimalType(5, 2), new DateType(), new TimestampType(3));
        assertEquals(3, rows.size());
        RowData first = rows.get(0);
        assertEquals("a", first.getString(0).toString());
        assertEquals(1L, first.getLong(1));
        assertEquals("2.50", first.getDecimal(2, 5, 2).toString());
        // The DATE column holds the number of days since the epoch, here 19724.
        assertEquals(19724, first.getInt(3));
        assertEquals("2024-01-02T03:04:05", first.getTimestamp(4, 3).toString());
        // Index 5, right after the five physical fields, holds the metadata value.
        assertEquals("T", ((GenericRowData) first).getField(5));
        // a field that is not a number, and fields that are missing, are null; extra ones are dropped
        assertTrue(rows.get(1).isNullAt(1) && rows.get(1).isNullAt(4));
        // In the seven-field line, "3" is the second field and parses as BIGINT.
        assertEquals(3L, rows.get(2).getLong(1));
        assertEquals(6, rows.get(2).getArity());
    }

    @Test
    public void testLengthChecksAndBinaryBodies() throws Exception {
        // Under SKIP only "a|1" has two fields. "b" has one and "c|2|3" has three, so both are
        // dropped.
        assertEquals(1, collect("SKIP", "a|1\nb\nc|2|3", new VarCharType(5), new IntType()).size());
        try {
            // Under EXCEPTION the one-field line "b" makes the whole call throw, even though "a|1"
            // is valid.
            collect("EXCEPTION", "a|1\nb", new VarCharType(5), new IntType());
            fail("a short line is refused");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("1 fields instead of 2"));
        }
        // the only field of a binary table is the body itself, delimiters and all
        List<RowData> rows = collect("EXCEPTION", "a|1\nb", new VarBinaryType(10));
        // getBinary returns the exact payload bytes; EXCEPTION has no effect because no line is
        // split.
        assertArrayEquals("a|1\nb".getBytes(StandardCharsets.UTF_8), rows.get(0).getBinary(0));
    }

    @Test
    public void testModAssignGivesEachPartitionToOneSubtask() {
        int[] owners = new int[7];
        for (int subtask = 0; subtask < 3; subtask++) {
            // Each of the 3 subtasks asks for its share of 7 partitions. Counting the owners of
            // each partition shows there are no gaps and no overlaps.
            for (int partition : SourceUtils.modAssign("source:t", 3, subtask, 7)) {
                owners[partition]++;
            }
        }
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1}, owners);
        // The same arguments give equal lists, so the assignment is deterministic.
        assertEquals(SourceUtils.modAssign("source:t", 3, 1, 7), SourceUtils.modAssign("source:t", 3, 1, 7));
    }
}
