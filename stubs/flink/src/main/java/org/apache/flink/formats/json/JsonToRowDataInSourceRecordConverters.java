package org.apache.flink.formats.json;

import org.apache.flink.formats.common.TimestampFormat;

import java.time.ZoneId;

/**
 * Stand-in for JsonToRowDataInSourceRecordConverters, a type that a vendor fork of Apache Flink
 * adds: the converters from JSON to the values of a {@link JsonToSourceRecordConverter}'s rows,
 * which are Apache Flink's JSON converters. Values of local time zone timestamps are read in UTC,
 * as Apache Flink's converters read them, whatever the time zone.
 */
public class JsonToRowDataInSourceRecordConverters extends JsonToRowDataConverters {

    private static final long serialVersionUID = 1L;

    public JsonToRowDataInSourceRecordConverters(
            boolean failOnMissingField, boolean ignoreParseErrors, TimestampFormat timestampFormat, ZoneId zoneId) {
        super(failOnMissingField, ignoreParseErrors, timestampFormat);
    }
}
