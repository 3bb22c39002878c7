/*
 * Declares the option set of the MetaQ table sink under the identifier "metaq": topic and producer
 * group are required, while the optional ones cover unit name, static or column-driven tags, write
 * retries and sleep time, key columns and text encoding.
 */
package com.alibaba.ververica.connectors.metaq;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.descriptors.DescriptorProperties;

/**
 * Factory for creating configured MetaQ table sinks.
 */
public class MetaQDynamicTableSinkFactory extends AbstractDynamicTableSinkFactory {

    /**
     * Returns null after configuring the log location; in MetaQConnect, null properties select the
     * client constructor that takes only the group or producer id.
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
        // A new set is built on each call, so callers may change it without affecting later calls.
        final Set<ConfigOption<?>> requiredOptions = new HashSet<>();
        requiredOptions.add(MetaQOptions.MetaQ.TOPIC_NAME);
        requiredOptions.add(MetaQOptions.MetaQ.PRODUCER_GROUP);
        return requiredOptions;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        final Set<ConfigOption<?>> optionalOptions = new HashSet<>();
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_UNIT_NAME);
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_TAG);
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_WRITE_RETRY_TIMES);
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_WRITE_SLEEP_TIME_MS);
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_WRITE_IS_DYNAMIC_TAG);
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_WRITE_DYNAMIC_TAG_COLUMN);
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_WRITE_DYNAMIC_TAG_COLUMN_WRITE_INCLUDED);
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_WRITE_KEY_COLUMNS);
        optionalOptions.add(MetaQOptions.MetaQ.OPTIONAL_WRITE_KEYS_TO_BODY);
        optionalOptions.add(MetaQOptions.MetaQ.FIELD_DELIMITER);
        optionalOptions.add(MetaQOptions.MetaQ.ENCODING);
        return optionalOptions;
    }
}
