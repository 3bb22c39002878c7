/*
 * Decodes a message's bytes with the configured charset and splits them into lines and then fields
 * on literal delimiters. Each field is parsed by its logical type, and one GenericRowData is built
 * per non-empty line. collect drives the work, convert parses one field, and row appends the
 * metadata columns. The length check decides what happens to a line whose field count differs from
 * the table's.
 */
package com.alibaba.ververica.connectors.common.source.resolver;

import com.alibaba.ververica.connectors.common.source.message.RawMessage;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeFamily;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.regex.Pattern;

/**
 * Turns messages read from a source into rows: the text of a message holds lines split by a line
 * delimiter, and each line holds the physical fields split by a field delimiter. The values of the
 * metadata columns follow the fields. A table whose only field is binary gets the payload itself.
 */
public class DefaultSourceCollector implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(DefaultSourceCollector.class);

    /** Reads the value of a metadata column from a message. */
    public interface MetadataConverter extends Serializable {

        Object read(RawMessage<?> message);
    }

    /** What happens to a line whose field count is not the table's. */
    public enum LengthCheck {
        /** Missing fields are null and extra ones are dropped. */
        NONE,
        /** The line is skipped. */
        SKIP,
        /** Reading fails. */
        EXCEPTION,
        /** Missing fields are null and extra ones are dropped. */
        PAD
    }

    private final LogicalType[] fieldTypes;
    private final String lineDelimiter;
    private final String fieldDelimiter;
    private final String encoding;
    private final LengthCheck lengthCheck;
    private final boolean columnErrorDebug;
    private final MetadataConverter[] metadataConverters;

    public DefaultSourceCollector(
            RowType physicalType,
            String lineDelimiter,
            String fieldDelimiter,
            String encoding,
            String lengthCheck,
            boolean columnErrorDebug,
            MetadataConverter[] metadataConverters) {
        this.fieldTypes = physicalType.getChildren().toArray(new LogicalType[0]);
        this.lineDelimiter = lineDelimiter;
        this.fieldDelimiter = fieldDelimiter;
        this.encoding = encoding;
        // The name is upper-cased before the lookup, so "skip" and "SKIP" both work. A name
        // outside the enum throws IllegalArgumentException at construction.
        this.lengthCheck = LengthCheck.valueOf(lengthCheck.toUpperCase());
        this.columnErrorDebug = columnErrorDebug;
        this.metadataConverters = metadataConverters;
    }

    /** Collects the rows of the message. */
    public void collect(RawMessage<byte[]> message, Collector<RowData> out) throws IOException {
        // A lone binary column takes the whole payload as is, with no decoding, splitting or
        // length check, so one message gives exactly one row.
        if (fieldTypes.length == 1 && fieldTypes[0].is(LogicalTypeFamily.BINARY_STRING)) {
            out.collect(row(new Object[] {message.getPayload()}, message));
            return;
        }
        // An unknown charset name fails here with UnsupportedEncodingException, which is an
        // IOException.
        String text = new String(message.getPayload(), encoding);
        // Pattern.quote makes the delimiter literal; unquoted, "|" would match the empty string
        // and split between every character. split drops trailing empty strings, and the isEmpty
        // check skips blank lines in between, so "a\n\nb" gives two rows.
        for (String line : text.split(Pattern.quote(lineDelimiter))) {
            if (line.isEmpty()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so "a|" counts as two fields, the second
            // one empty.
            String[] texts = line.split(Pattern.quote(fieldDelimiter), -1);
            // NONE and PAD fall through to the loop below, which leaves missing fields null and
            // ignores extra ones.
            if (texts.length != fieldTypes.length) {
                if (lengthCheck == LengthCheck.SKIP) {
                    LOG.warn("Skipped a line with {} fields instead of {}: {}", texts.length, fieldTypes.length, line);
                    continue;
                } else if (lengthCheck == LengthCheck.EXCEPTION) {
                    throw new IOException(
                            String.format(
                                    "The line has %d fields instead of %d: %s", texts.length, fieldTypes.length, line));
                }
            }
            Object[] fields = new Object[fieldTypes.length];
            // The loop is bounded by both lengths. With 2 texts and 5 types, fields 2 to 4 stay
            // null; with 7 texts, the last 2 are never read.
            for (int i = 0; i < fields.length && i < texts.length; i++) {
                try {
                    fields[i] = convert(texts[i], fieldTypes[i]);
                } catch (IllegalArgumentException | DateTimeException | ArithmeticException e) {
                    if (columnErrorDebug) {
                        LOG.warn("Field {} of the line is not a {}, so it is null: {}", i, fieldTypes[i], line, e);
                    }
                }
            }
            out.collect(row(fields, message));
        }
    }

    private RowData row(Object[] fields, RawMessage<byte[]> message) {
        // Physical fields come first, then one column per converter in array order. So 5 fields
        // and 1 converter give arity 6, with the metadata at index 5.
        GenericRowData row = new GenericRowData(fields.length + metadataConverters.length);
        for (int i = 0; i < fields.length; i++) {
            row.setField(i, fields[i]);
        }
        for (int i = 0; i < metadataConverters.length; i++) {
            row.setField(fields.length + i, metadataConverters[i].read(message));
        }
        return row;
    }

    private Object convert(String text, LogicalType type) throws IOException {
        // Text and binary types never become null: empty text gives an empty string or an empty
        // byte array. Only the other types map empty text to null.
        if (type.is(LogicalTypeFamily.CHARACTER_STRING)) {
            return StringData.fromString(text);
        } else if (type.is(LogicalTypeFamily.BINARY_STRING)) {
            return text.getBytes(encoding);
        } else if (text.isEmpty()) {
            return null;
        }
        switch (type.getTypeRoot()) {
            case BOOLEAN:
                // parseBoolean never throws: anything but "true", in any case, gives false.
                return Boolean.parseBoolean(text);
            case TINYINT:
                return Byte.parseByte(text);
            case SMALLINT:
                return Short.parseShort(text);
            case INTEGER:
                return Integer.parseInt(text);
            case BIGINT:
                return Long.parseLong(text);
            case FLOAT:
                return Float.parseFloat(text);
            case DOUBLE:
                return Double.parseDouble(text);
            case DECIMAL:
                DecimalType decimalType = (DecimalType) type;
                return DecimalData.fromBigDecimal(
                        new BigDecimal(text), decimalType.getPrecision(), decimalType.getScale());
            case DATE:
                return (int) LocalDate.parse(text).toEpochDay();
            case TIME_WITHOUT_TIME_ZONE:
                // The value is milliseconds of the day. For example, "03:04:05" is 3*3600+4*60+5 =
                // 11045 s, which gives 11045000.
                return (int) (LocalTime.parse(text).toNanoOfDay() / 1_000_000);
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                // Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss[.f...]. Other text throws
                // IllegalArgumentException, which leaves the field null.
                return TimestampData.fromTimestamp(Timestamp.valueOf(text));
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                // The text is read as a wall-clock time in the JVM's default zone and then turned
                // into an instant.
                return TimestampData.fromInstant(Timestamp.valueOf(text).toInstant());
            default:
                throw new UnsupportedOperationException("Fields of type " + type + " can't be read from text.");
        }
    }
}
