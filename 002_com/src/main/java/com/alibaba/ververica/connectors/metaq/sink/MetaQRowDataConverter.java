/*
 * Resolves column names to field indexes once, in the constructor, and fails there with
 * IllegalArgumentException for an unknown tag or key column. convert then builds one MessageExt
 * per row from those indexes. Field text comes from text(), which renders null as an empty string
 * and dates, times and timestamps in their java.time or SQL string forms. A joined body therefore
 * splits back into columns cleanly only when no value contains the delimiter.
 */
package com.alibaba.ververica.connectors.metaq.sink;

import com.alibaba.rocketmq.common.message.MessageConst;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.ververica.connectors.common.sink.converter.RecordConverter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeFamily;
import org.apache.flink.table.types.logical.RowType;

/**
 * Turns a row into one message: the fields as text joined by the field delimiter, or the bytes of
 * a table whose only field is binary. The tag is fixed or taken from a column, and the keys are the
 * values of the key columns.
 */
public class MetaQRowDataConverter implements RecordConverter<RowData, List<MessageExt>> {

    private static final long serialVersionUID = 1L;

    private final LogicalType[] fieldTypes;
    private final RowData.FieldGetter[] fieldGetters;
    private final String tag;
    /**
     * -1 when the tag is fixed; otherwise the index of the dynamic tag column.
     */
    private final int tagField;
    private final boolean tagFieldWritten;
    /**
     * Key column indexes in the order the option lists them; empty when no key columns are set.
     */
    private final int[] keyFields;
    private final boolean keysWritten;
    private final String fieldDelimiter;
    private final String encoding;

    public MetaQRowDataConverter(
            RowType rowType,
            String tag,
            boolean isDynamicTag,
            String dynamicTagColumn,
            boolean dynamicTagColumnWriteIncluded,
            String keyColumns,
            boolean writeKeysToBody,
            String fieldDelimiter,
            String encoding) {
        this.fieldTypes = rowType.getChildren().toArray(new LogicalType[0]);
        this.fieldGetters = new RowData.FieldGetter[fieldTypes.length];
        for (int i = 0; i < fieldTypes.length; i++) {
            // Getters are built once per field, so convert reads fields without its own type
            // switch and gets null for null fields.
            fieldGetters[i] = RowData.createFieldGetter(fieldTypes[i], i);
        }
        this.tag = tag;
        // With dynamic tags on, the fixed tag is ignored, and a missing tag column fails here
        // rather than per row.
        this.tagField = isDynamicTag ? fieldIndex(rowType, dynamicTagColumn) : -1;
        this.tagFieldWritten = dynamicTagColumnWriteIncluded;
        // Example: "id, name" against columns id, age, name splits on the comma and trims, giving
        // [0, 2]. A repeated column such as "id,id" gives [0, 0], and the key appears twice.
        this.keyFields =
                keyColumns == null
                        ? new int[0]
                        : Arrays.stream(keyColumns.split(",")).mapToInt(c -> fieldIndex(rowType, c.trim())).toArray();
        this.keysWritten = writeKeysToBody;
        this.fieldDelimiter = fieldDelimiter;
        this.encoding = encoding;
    }

    private static int fieldIndex(RowType rowType, String column) {
        // Exact, case-sensitive match against the row type's field names.
        int index = rowType.getFieldNames().indexOf(column);
        if (index < 0) {
            throw new IllegalArgumentException("The table has no column '" + column + "'.");
        }
        return index;
    }

    @Override
    public void open(RuntimeContext context, Configuration configuration) {}

    @Override
    public List<MessageExt> convert(RowData row) throws IOException {
        MessageExt message = new MessageExt();
        // A table whose only field is BINARY or VARBINARY sends that field's bytes unchanged; the
        // write-included flags for tag and key columns play no part in this branch.
        if (fieldTypes.length == 1 && fieldTypes[0].is(LogicalTypeFamily.BINARY_STRING)) {
            message.setBody(row.getBinary(0));
        } else {
            List<Integer> bodyFields = new ArrayList<>();
            for (int i = 0; i < fieldTypes.length; i++) {
                final int field = i;
                // Linear scan of keyFields for every field.
                boolean isKey = Arrays.stream(keyFields).anyMatch(k -> k == field);
                // Example: columns id, tag, v, with tag column "tag" not written and key "id"
                // written. Fields 0 and 2 are kept, so the row (1, t, x) with delimiter "," gives
                // the body "1,x".
                if ((i != tagField || tagFieldWritten) && (!isKey || keysWritten)) {
                    bodyFields.add(i);
                }
            }
            StringJoiner body = new StringJoiner(fieldDelimiter);
            bodyFields.forEach(i -> body.add(text(row, i)));
            // Charset.forName throws for an unknown encoding name on the first row converted, not
            // at construction.
            message.setBody(body.toString().getBytes(Charset.forName(encoding)));
        }
        // A dynamic tag uses the column's text, so a null tag value becomes "" and is then not
        // set.
        String messageTag = tagField < 0 ? tag : text(row, tagField);
        // A null or empty tag leaves the message untagged.
        if (messageTag != null && !messageTag.isEmpty()) {
            message.setTags(messageTag);
        }
        if (keyFields.length > 0) {
            // Null key values contribute empty strings, so two null keys still produce a separator
            // between them.
            StringJoiner keys = new StringJoiner(MessageConst.KEY_SEPARATOR);
            Arrays.stream(keyFields).forEach(i -> keys.add(text(row, i)));
            message.setKeys(keys.toString());
        }
        // Always exactly one message per row, in an immutable list.
        return Collections.singletonList(message);
    }

    /** The field as the source reads it back; null is empty. */
    private String text(RowData row, int i) {
        Object value = fieldGetters[i].getFieldOrNull(row);
        if (value == null) {
            return "";
        }
        switch (fieldTypes[i].getTypeRoot()) {
            case BINARY:
            case VARBINARY:
                // Binary fields are decoded with the configured encoding, the same charset used
                // for the body.
                return new String((byte[]) value, Charset.forName(encoding));
            case DATE:
                // DATE is held as days since the epoch and printed in ISO yyyy-MM-dd form.
                return LocalDate.ofEpochDay((Integer) value).toString();
            case TIME_WITHOUT_TIME_ZONE:
                // TIME is held as milliseconds of the day; e.g. 3600000 × 1000000 ns gives
                // "01:00". The long multiply keeps values up to 86399999 ms from overflowing an
                // int.
                return LocalTime.ofNanoOfDay((Integer) value * 1_000_000L).toString();
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                // Timestamp.toString prints the wall-clock value with at least one fractional
                // digit, e.g. ".0".
                return ((TimestampData) value).toTimestamp().toString();
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                // The instant is shown as wall-clock time in the JVM's default zone, so the text
                // depends on the host's zone.
                return Timestamp.from(((TimestampData) value).toInstant()).toString();
            default:
                return value.toString();
        }
    }

    @Override
    public void close() {}
}
