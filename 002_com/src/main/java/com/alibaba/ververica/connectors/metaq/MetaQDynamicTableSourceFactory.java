/*
 * Declares the option set of the MetaQ table source under the identifier "metaq": topic, consumer
 * group and pull interval are required, and the optional set mixes MetaQ options such as tag,
 * start offset, end time and partition discovery with shared table options such as start time and
 * time zone.
 */
package com.alibaba.ververica.connectors.metaq;

import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.descriptors.DescriptorProperties;

/**
 * Factory for creating configured MetaQ table sources.
 */
public class MetaQDynamicTableSourceFactory extends AbstractDynamicTableSourceFactory {

    /**
     * Returns null after configuring the log location; the connectivity checker passes this result
     * to MetaQConnect, where null selects the consumer constructor that takes only the group and
     * makes the cache key contain "null".
     */
    @Override
    public Properties getMQProperties(DescriptorProperties properties) {
        MetaQConnect.configureMetaQLogLocation();
        return null;
    }

    public String factoryIdentifier() {
        return "metaq";
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // The connectivity checker validates only topic and consumer group, so a missing pull
        // interval is not caught by its check.
        final Set<ConfigOption<?>> requiredOptions = new HashSet<>();
        requiredOptions.add(MetaQOptions.MetaQ.TOPIC_NAME);
        requiredOptions.add(MetaQOptions.MetaQ.CONSUMER_GROUP);
        requiredOptions.add(MetaQOptions.MetaQ.PULL_INTERVAL_MS);
        return requiredOptions;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        // Built fresh on each call, like the required set.
        final Set<ConfigOption<?>> optionalOptions = new HashSet<>();
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_UNIT_NAME);
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_TAG);
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_START_MESSAGE_OFFSET);
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_END_TIME);
        optionalOptions.add(MetaQOptions.MetaQ.LINE_DELIMITER);
        optionalOptions.add(MetaQOptions.MetaQ.FIELD_DELIMITER);
        optionalOptions.add(MetaQOptions.MetaQ.ENCODING);
        optionalOptions.add(MetaQOptions.MetaQ.LENGTH_CHECK);
        optionalOptions.add(MetaQOptions.MetaQ.COLUMN_ERROR_DEBUG);
        optionalOptions.add(MetaQOptions.MetaQ.PARTITION_DISCOVERY_INTERVAL_MS);
        optionalOptions.add(VervericaTableOptions.OPTIONAL_START_TIME);
        optionalOptions.add(VervericaTableOptions.USE_NEW_API);
        optionalOptions.add(VervericaTableOptions.BLINK_ENVIRONMENT_TYPE_KEY);
        optionalOptions.add(VervericaTableOptions.OPTIONAL_EXIT_AFTER_FINISH);
        optionalOptions.add(VervericaTableOptions.START_TIME_MILLS);
        optionalOptions.add(VervericaTableOptions.TABLE_NAME);
        optionalOptions.add(VervericaTableOptions.TIME_ZONE);
        return optionalOptions;
    }
}
