/*
 * Checks OdpsDataConverter in both directions, using one column per kind drawn from a table of
 * cases. Each row gives a column name, its ODPS type description, the Flink type, the value stored
 * in an ODPS record, the expected internal value with its expected size, and the expected external
 * value. Every converter under test is first round-tripped through Java serialization, and one
 * ArrayRecord holds all the ODPS values, read back by column name. Further tests cover
 * partition-string parsing, unsupported types and struct field-count mismatches, which must fail
 * with fixed messages.
 */
package com.alibaba.ververica.connectors.odps.type;

import com.alibaba.ververica.connectors.odps.type.SerializableOdpsTypeInfo.ArrayTypeInfo;
import com.alibaba.ververica.connectors.odps.type.SerializableOdpsTypeInfo.CharTypeInfo;
import com.alibaba.ververica.connectors.odps.type.SerializableOdpsTypeInfo.MapTypeInfo;
import com.alibaba.ververica.connectors.odps.type.SerializableOdpsTypeInfo.StructTypeInfo;
import com.alibaba.ververica.connectors.odps.type.SerializableOdpsTypeInfo.VarcharTypeInfo;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;
import com.aliyun.odps.data.SimpleJsonValue;
import com.aliyun.odps.data.SimpleStruct;
import com.aliyun.odps.data.Struct;
import com.aliyun.odps.data.Varchar;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericArrayData;
import org.apache.flink.table.data.GenericMapData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.types.Row;
import org.apache.flink.util.InstantiationUtil;

import org.junit.Test;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Converts a column of every ODPS type to Flink's internal and external values and back. */
public class OdpsDataConverterTest {

    /**
     * Converters are created with this zone, so ODPS DATETIME and TIMESTAMP instants become
     * Shanghai local times. For example, 12:00 UTC on 2024-01-01 reads as 20:00, eight hours
     * ahead.
     */
    private static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");
    /**
     * A two-field struct, a INT and b STRING. It backs the st column, and the mismatch test
     * compares it with a one-field struct.
     */
    private static final StructTypeInfo STRUCT =
            new StructTypeInfo(Arrays.asList("a", "b"),
                    Arrays.asList(type(OdpsType.INT), type(OdpsType.STRING)));
    /**
     * A struct whose single field is a map from string to int array. It serves as the element of
     * the nested column, so conversion passes through array, struct, map and array in turn.
     */
    private static final StructTypeInfo NESTED_STRUCT =
            new StructTypeInfo(Collections.singletonList("m"), Collections.singletonList(
                    new MapTypeInfo(type(OdpsType.STRING), new ArrayTypeInfo(type(OdpsType.INT)))));

    /** name, type info, Flink type, ODPS value, internal value, its size, external value. */
    private static final Object[][] COLUMNS = {
        {"bool", type(OdpsType.BOOLEAN), DataTypes.BOOLEAN(), true, true, 1L, true},
        {"tiny", type(OdpsType.TINYINT), DataTypes.TINYINT(), (byte) 1, (byte) 1, 1L, (byte) 1},
        {"small", type(OdpsType.SMALLINT), DataTypes.SMALLINT(), (short) 2, (short) 2, 2L, (short) 2},
        {"i", type(OdpsType.INT), DataTypes.INT(), 3, 3, 4L, 3},
        {"big", type(OdpsType.BIGINT), DataTypes.BIGINT(), 4L, 4L, 8L, 4L},
        {"f", type(OdpsType.FLOAT), DataTypes.FLOAT(), 1.5f, 1.5f, 4L, 1.5f},
        {"d", type(OdpsType.DOUBLE), DataTypes.DOUBLE(), 2.5, 2.5, 8L, 2.5},
        {"dec", type(OdpsType.DECIMAL), DataTypes.DECIMAL(10, 2), new BigDecimal("1.5"),
            DecimalData.fromBigDecimal(new BigDecimal("1.50"), 10, 2), 12L, new BigDecimal("1.5")},
        {"ym", type(OdpsType.INTERVAL_YEAR_MONTH), DataTypes.INTERVAL(DataTypes.YEAR(), DataTypes.MONTH()),
            new IntervalYearMonth(14), 14, 4L, Period.of(1, 2, 0)},
        {"dt", type(OdpsType.INTERVAL_DAY_TIME), DataTypes.INTERVAL(DataTypes.DAY(), DataTypes.SECOND(3)),
            new IntervalDayTime(90, 500_000_000), 90_500L, 8L, Duration.ofSeconds(90, 500_000_000)},
        {"s", type(OdpsType.STRING), DataTypes.STRING(), "héllo", str("héllo"), 5L, "héllo"},
        {"c", new CharTypeInfo(10), DataTypes.CHAR(10), new Char("ab", 10), str("ab"), 2L, "ab"},
        {"vc", new VarcharTypeInfo(20), DataTypes.VARCHAR(20), new Varchar("abc", 20), str("abc"), 3L,
            "abc"},
        {"bin", type(OdpsType.BINARY), DataTypes.BYTES(), new Binary(new byte[] {1, 2, 3}),
            new byte[] {1, 2, 3}, 3L, new byte[] {1, 2, 3}},
        {"js", type(OdpsType.JSON), DataTypes.STRING(), new SimpleJsonValue("{\"a\":1}"),
            str("{\"a\":1}"), 7L, "{\"a\":1}"},
        {"day", type(OdpsType.DATE), DataTypes.DATE(), LocalDate.of(1970, 1, 2), 1, 8L,
            LocalDate.of(1970, 1, 2)},
        {"dtm", type(OdpsType.DATETIME), DataTypes.TIMESTAMP(3),
            ZonedDateTime.of(2024, 1, 1, 12, 0, 0, 0, ZoneId.of("UTC")),
            TimestampData.fromLocalDateTime(LocalDateTime.of(2024, 1, 1, 20, 0)), 8L,
            LocalDateTime.of(2024, 1, 1, 20, 0)},
        {"ts", type(OdpsType.TIMESTAMP), DataTypes.TIMESTAMP(9),
            Instant.parse("2024-01-01T12:00:00.123456789Z"),
            TimestampData.fromLocalDateTime(LocalDateTime.of(2024, 1, 1, 20, 0, 0, 123456789)), 12L,
            LocalDateTime.of(2024, 1, 1, 20, 0, 0, 123456789)},
        {"ints", new ArrayTypeInfo(type(OdpsType.INT)), DataTypes.ARRAY(DataTypes.INT()),
            Arrays.asList(1, null, 3), new GenericArrayData(new Object[] {1, null, 3}), 8L,
            new Object[] {1, null, 3}},
        {"strs", new ArrayTypeInfo(type(OdpsType.STRING)), DataTypes.ARRAY(DataTypes.STRING()),
            Arrays.asList("x", "yz"), new GenericArrayData(new Object[] {str("x"), str("yz")}), 3L,
            new Object[] {"x", "yz"}},
        {"idmap", new MapTypeInfo(type(OdpsType.INT), type(OdpsType.DOUBLE)),
            DataTypes.MAP(DataTypes.INT(), DataTypes.DOUBLE()), Map.of(1, 0.5),
            new GenericMapData(Map.of(1, 0.5)), 12L, Map.of(1, 0.5)},
        {"map", new MapTypeInfo(type(OdpsType.STRING), type(OdpsType.BIGINT)),
            DataTypes.MAP(DataTypes.STRING(), DataTypes.BIGINT()), Map.of("k", 9L),
            new GenericMapData(Map.of(str("k"), 9L)), 9L, Map.of("k", 9L)},
        {"st", STRUCT, DataTypes.ROW(DataTypes.FIELD("a", DataTypes.INT()),
                DataTypes.FIELD("b", DataTypes.STRING())),
            new SimpleStruct(STRUCT.toTypeInfo(), Arrays.asList(1, "x")),
            GenericRowData.of(1, str("x")), 5L, Row.of(1, "x")},
        {"nested", new ArrayTypeInfo(NESTED_STRUCT),
            DataTypes.ARRAY(DataTypes.ROW(DataTypes.FIELD("m",
                    DataTypes.MAP(DataTypes.STRING(), DataTypes.ARRAY(DataTypes.INT()))))),
            Collections.singletonList(new SimpleStruct(NESTED_STRUCT.toTypeInfo(),
                    Collections.singletonList(Map.of("k", Arrays.asList(7, 8))))),
            new GenericArrayData(new Object[] {GenericRowData.of(new GenericMapData(
                    Map.of(str("k"), new GenericArrayData(new Object[] {7, 8}))))}), 9L,
            new Object[] {Row.of(Map.of("k", new Object[] {7, 8}))}},
    };

    /**
     * Each column's internal value must deep-equal the expected one, and its size must match. For
     * example, ym stores 14 months and yields 14 with size 4; dt turns 90 s plus 500,000,000 ns
     * into 90,500 ms; day turns 1970-01-02 into epoch day 1; dec rescales 1.5 to 1.50 at scale 2.
     */
    @Test
    public void testToFlinkInternal() throws Exception {
        ArrayRecord record = record();
        for (Object[] column : COLUMNS) {
            Tuple2<?, Long> internal = converter(column).toFlinkInternal(record, (String) column[0]);
            assertTrue(column[0] + ": " + internal.f0, Objects.deepEquals(column[4], internal.f0));
            assertEquals((String) column[0], column[5], internal.f1);
        }
        // A null ODPS value converts to a null internal value of size 0. This is checked on the
        // BOOLEAN converter through the one-argument overload.
        assertEquals(Tuple2.of(null, 0L), converter(COLUMNS[0]).toFlinkInternal(null));
    }

    /**
     * External values use plain Java types. For example, 14 months become Period.of(1, 2, 0),
     * CHAR(10) 'ab' comes out as plain 'ab', and DATE gives a LocalDate.
     */
    @Test
    public void testToFlinkExternal() throws Exception {
        ArrayRecord record = record();
        for (Object[] column : COLUMNS) {
            Object external = converter(column).toFlinkExternal(record, (String) column[0]);
            // The local deepEquals is needed here because the nested column holds arrays inside a
            // map inside a row.
            assertTrue(column[0] + ": " + external, deepEquals(column[6], external));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testToOdpsGivesBackTheOdpsValue() throws Exception {
        for (Object[] column : COLUMNS) {
            OdpsDataConverter<Object, Object, Object> converter = converter(column);
            // Each expected external value is converted to its ODPS form, and the lines below
            // check that form only where it carries more than the external value does.
            Object odps = converter.toOdps(column[6]);
            // Converted back once more, the ODPS value gives the same external value.
            assertTrue((String) column[0], deepEquals(column[6], converter.toFlinkExternal(odps)));
        }
        // The CHAR and VARCHAR lengths come from the type description (10 and 20), not from the
        // length of the string.
        assertEquals(10, ((Char) converter(column("c")).toOdps("ab")).getLength());
        assertEquals(20, ((Varchar) converter(column("vc")).toOdps("abc")).getLength());
        // Period.of(1, 2, 5) gives 12 + 2 = 14 total months; the 5 days are dropped because a
        // year-month interval has no day part.
        assertEquals(14, ((IntervalYearMonth) converter(column("ym")).toOdps(Period.of(1, 2, 5)))
                .getTotalMonths());
        // Row fields map to struct fields by position: field 0 is 1 and field 1 is "x".
        Struct struct = (Struct) converter(column("st")).toOdps(Row.of(1, "x"));
        assertEquals(Arrays.asList(1, "x"),
                Arrays.asList(struct.getFieldValue(0), struct.getFieldValue(1)));
        // A null row converts to a null struct rather than failing.
        assertNull(converter(column("st")).toOdps(null));
    }

    @Test
    public void testParsePartitionColumn() throws Exception {
        // Each case gives the ODPS type, the partition string, the expected value and the expected
        // size. The Flink type passed is STRING in every case, yet the results follow the ODPS
        // type: "7" becomes a byte, short, int or long as the type asks.
        Object[][] cases = {
            {OdpsType.BOOLEAN, "TRUE", true, 1L}, {OdpsType.TINYINT, "7", (byte) 7, 1L},
            {OdpsType.SMALLINT, "7", (short) 7, 2L}, {OdpsType.INT, "7", 7, 4L},
            {OdpsType.BIGINT, "7", 7L, 8L}, {OdpsType.FLOAT, "0.5", 0.5f, 4L},
            {OdpsType.DOUBLE, "0.5", 0.5, 8L}, {OdpsType.STRING, "p=1", str("p=1"), 3L},
            {OdpsType.INT, null, null, 0L},
        };
        // A null string gives (null, 0), just as a null record value does.
        for (Object[] c : cases) {
            assertEquals(Tuple2.of(c[2], c[3]), converter(type((OdpsType) c[0]), DataTypes.STRING())
                    .parsePartitionColumn((String) c[1]));
        }
        // CHAR and VARCHAR partition values parse to string data sized by the string, 2 for "ab"
        // and 3 for "abc", not by the declared lengths.
        assertEquals(Tuple2.of(str("ab"), 2L),
                converter(column("c")).parsePartitionColumn("ab"));
        assertEquals(Tuple2.of(str("abc"), 3L),
                converter(column("vc")).parsePartitionColumn("abc"));
        // DATE is not among the parsable kinds and must fail with this exact message.
        try {
            converter(column("day")).parsePartitionColumn("2024-01-01");
            fail("a DATE partition column was parsed");
        } catch (UnsupportedOperationException e) {
            assertEquals("Unsupported partition column type", e.getMessage());
        }
    }

    @Test
    public void testUnsupportedTypeAndStructMismatchFail() throws Exception {
        try {
            // VOID fails while the converter is created, before any value is converted.
            converter(type(OdpsType.VOID), DataTypes.NULL());
            fail("VOID accepted");
        } catch (UnsupportedOperationException e) {
            assertEquals("Unsupported type VOID", e.getMessage());
        }
        try {
            // A ROW with fewer fields than the struct also fails at creation, but with
            // IllegalStateException.
            converter(STRUCT, DataTypes.ROW(DataTypes.FIELD("a", DataTypes.INT())));
            fail("a row of one field accepted for a struct of two");
        } catch (IllegalStateException expected) {
        }
        OdpsDataConverter<Object, Object, Object> struct = converter(column("st"));
        StructTypeInfo one = new StructTypeInfo(
                Collections.singletonList("a"), Collections.singletonList(type(OdpsType.INT)));
        // A one-field struct given to a two-field converter fails at conversion time, in each
        // direction, with both counts in the message. A three-field row fails the same way on the
        // way back.
        Struct narrow = new SimpleStruct(one.toTypeInfo(), Collections.singletonList(1));
        assertFailsWith(() -> struct.toFlinkInternal(narrow), "Struct fields not matched, expect 2, got 1");
        assertFailsWith(() -> struct.toFlinkExternal(narrow), "Struct fields not matched, expect 2, got 1");
        assertFailsWith(() -> struct.toOdps(Row.of(1, "x", 2)), "Row fields not matched, expect 2, got 3");
    }

    /**
     * Only IllegalStateException is caught; any other exception propagates and fails the test, as
     * does a conversion that returns normally.
     */
    private static void assertFailsWith(Runnable conversion, String message) {
        try {
            conversion.run();
            fail("accepted: " + message);
        } catch (IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static ArrayRecord record() {
        // Column names are taken in COLUMNS order and each gets its ODPS value, so every converter
        // can read its own column by name from the one record.
        ArrayRecord record =
                new ArrayRecord(Arrays.stream(COLUMNS).map(c -> (String) c[0]).toArray(String[]::new));
        for (Object[] column : COLUMNS) {
            record.set((String) column[0], column[3]);
        }
        return record;
    }

    private static Object[] column(String name) {
        // Looks up a case by name; an unknown name throws NoSuchElementException from
        // Optional.get.
        return Arrays.stream(COLUMNS).filter(c -> c[0].equals(name)).findFirst().get();
    }

    private static OdpsDataConverter<Object, Object, Object> converter(Object[] column)
            throws Exception {
        // Casts the type description and the Flink type out of the untyped case row.
        return converter((SerializableOdpsTypeInfo) column[1],
                ((org.apache.flink.table.types.DataType) column[2]));
    }

    /** A converter as a task gets it: through Java serialization. */
    @SuppressWarnings("unchecked")
    private static OdpsDataConverter<Object, Object, Object> converter(
            SerializableOdpsTypeInfo typeInfo, org.apache.flink.table.types.DataType type)
            throws Exception {
        LogicalType logicalType = type.getLogicalType();
        // clone serializes and deserializes, so the converter and the type description it holds
        // must be Serializable and still work after the copy.
        return InstantiationUtil.clone((OdpsDataConverter<Object, Object, Object>)
                OdpsDataConverter.createDataConverter(typeInfo, logicalType, SHANGHAI));
    }

    /** Deep equality that also looks into the arrays inside rows and maps. */
    private static boolean deepEquals(Object expected, Object actual) {
        // Rows are compared field by field as arrays, and maps key by key, so arrays at any depth
        // are compared element by element. The nested column's Row of Map of Object[] needs this.
        if (expected instanceof Row && actual instanceof Row) {
            return deepEquals(fields((Row) expected), fields((Row) actual));
        }
        if (expected instanceof Map && actual instanceof Map) {
            Map<?, ?> e = (Map<?, ?>) expected;
            Map<?, ?> a = (Map<?, ?>) actual;
            // The key sets must be equal under equals, and each value must deep-equal its
            // counterpart.
            return e.keySet().equals(a.keySet())
                    && e.keySet().stream().allMatch(k -> deepEquals(e.get(k), a.get(k)));
        }
        if (expected instanceof Object[] && actual instanceof Object[]) {
            Object[] e = (Object[]) expected;
            Object[] a = (Object[]) actual;
            // Arrays of different lengths differ at once; otherwise elements are compared pairwise
            // in order.
            if (e.length != a.length) {
                return false;
            }
            for (int i = 0; i < e.length; i++) {
                if (!deepEquals(e[i], a[i])) {
                    return false;
                }
            }
            return true;
        }
        // Leaves and other arrays, such as the bin column's byte[], go to Objects.deepEquals,
        // which compares arrays by content.
        return Objects.deepEquals(expected, actual);
    }

    private static Object[] fields(Row row) {
        // Copies the row's fields in position order, from 0 to arity - 1.
        List<Object> fields = new ArrayList<>();
        for (int i = 0; i < row.getArity(); i++) {
            fields.add(row.getField(i));
        }
        return fields.toArray();
    }

    private static SerializableOdpsTypeInfo type(OdpsType odpsType) {
        return new SerializableOdpsTypeInfo(odpsType);
    }

    private static StringData str(String value) {
        // Internal string values are expected as Flink StringData, so table entries wrap plain
        // strings with this.
        return StringData.fromString(value);
    }
}
