/*
 * Builds a MetaQ scan source from a table's options. After Flink's helper validates them, it
 * resolves the table name, the start time and the end time, and passes them with the topic, group,
 * tag and pulling settings to MetaQScanTableSource. The table name is the table-name option, or
 * else the catalog object name. The start time is a positive millisecond option, else a parsed
 * date string, else -1. The end time is a parsed date string or Long.MAX_VALUE. Date strings are
 * read as yyyy-MM-dd HH:mm:ss in the time-zone option when it is set; a malformed one raises a DDL
 * configuration error naming the table and the option key.
 */
package com.alibaba.ververica.connectors.metaq;

import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;
import com.alibaba.ververica.connectors.common.util.ContextUtil;
import com.alibaba.ververica.connectors.metaq.source.MetaQScanTableSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;

/** Creates the sources of the MetaQ connectors, which differ in how they reach the broker. */
public abstract class AbstractDynamicTableSourceFactory implements DynamicTableSourceFactory {

    /** The client properties for the table's options, or null for the client's own settings. */
    public abstract Properties getMQProperties(DescriptorProperties properties);

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        Context normalized = ContextUtil.normalizeContext(this, context);
        FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, normalized);
        helper.validate();
        ReadableConfig options = helper.getOptions();
        // keys in lower case, as the connectors read them
        DescriptorProperties properties = new DescriptorProperties();
        properties.putProperties(normalized.getCatalogTable().getOptions());
        // Used in parseTime's error text and passed on to the source.
        String tableName =
                options.getOptional(VervericaTableOptions.TABLE_NAME)
                        .orElse(context.getObjectIdentifier().getObjectName());
        // Example: a start-time-ms of 5000 wins over any date string. A value of 0, a negative one
        // or none falls through to the date option, and with neither set the start time is -1.
        Long startTimeMs = options.get(VervericaTableOptions.START_TIME_MILLS);
        long startTime =
                startTimeMs != null && startTimeMs > 0
                        ? startTimeMs
                        : parseTime(options, VervericaTableOptions.OPTIONAL_START_TIME, tableName, -1);
        // The end time comes from parseTime with Long.MAX_VALUE when no end date is set, so an
        // unset end never stops reading by time.
        return new MetaQScanTableSource(
                properties,
                normalized.getCatalogTable().getSchema(),
                tableName,
                options.get(MetaQOptions.MetaQBase.TOPIC_NAME),
                options.get(MetaQOptions.MetaQBase.CONSUMER_GROUP),
                options.get(MetaQOptions.MetaQBase.OPTIONAL_UNIT_NAME),
                options.get(MetaQOptions.MetaQBase.OPTIONAL_TAG),
                // the reader sleeps this long when a queue stays empty; the option's default is -1
                Math.max(options.get(MetaQOptions.MetaQBase.PULL_INTERVAL_MS), 0),
                parseTime(options, MetaQOptions.MetaQBase.OPTIONAL_END_TIME, tableName, Long.MAX_VALUE),
                options.get(MetaQOptions.MetaQBase.OPTIONAL_START_MESSAGE_OFFSET),
                startTime,
                options.get(MetaQOptions.MetaQBase.PARTITION_DISCOVERY_INTERVAL_MS),
                options.get(MetaQOptions.MetaQBase.OPTIONAL_IGNORE_CHECKPOINTED_CURSOR),
                options.get(VervericaTableOptions.OPTIONAL_EXIT_AFTER_FINISH),
                options.get(VervericaTableOptions.USE_NEW_API),
                getMQProperties(properties));
    }

    /** A time given as "yyyy-MM-dd HH:mm:ss" in the table's time zone, in epoch milliseconds. */
    private static long parseTime(
            ReadableConfig options, ConfigOption<String> option, String tableName, long absent) {
        // A null result means the option is unset and has no default.
        String time = options.get(option);
        if (time == null) {
            // The caller's marker stands in: -1 for the start, Long.MAX_VALUE for the end.
            return absent;
        }
        // Without a time-zone option the format uses the JVM's default zone, so the same string
        // gives different epoch values on hosts in different zones.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // TimeZone.getTimeZone returns GMT for an unknown zone ID instead of failing, so a
        // misspelt zone shifts the time silently.
        options.getOptional(VervericaTableOptions.TIME_ZONE)
                .ifPresent(zone -> format.setTimeZone(TimeZone.getTimeZone(zone)));
        try {
            // parse(String) needs only a matching prefix, so text after the seconds is ignored.
            // Parsing is lenient, so out-of-range fields roll over, e.g. 25:00:00 becomes 01:00:00
            // on the following day.
            return format.parse(time).getTime();
        } catch (ParseException e) {
            ErrorUtils.throwException(ConnectorErrors.INST.tableDDLConfigError(tableName, option.key()), e);
            // Reached only if throwException returns normally; the caller's marker value is then
            // used.
            return absent;
        }
    }
}
