/*
 * Declares which options an "mq" source table must and may set, and turns its credential options
 * into client properties the same way the sink factory does. The required set adds a consumer
 * group and a pull interval. The optional set combines MQ-specific parsing options, such as line
 * and field delimiters, encoding, length check and column error debugging, with shared
 * VervericaTableOptions for start time, environment type, exit after finish, table name and time
 * zone.
 */
package com.alibaba.ververica.connectors.mq;

import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;
import com.alibaba.ververica.connectors.metaq.AbstractDynamicTableSourceFactory;
import com.alibaba.ververica.connectors.metaq.MetaQConnect;
import com.alibaba.ververica.connectors.metaq.MetaQOptions;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.descriptors.DescriptorProperties;

public class MQDynamicTableSourceFactory extends AbstractDynamicTableSourceFactory {

    @Override
    public Properties getMQProperties(DescriptorProperties properties) {
        // Option keys are lower-cased before lookup, so the descriptor must store them in lower
        // case; a missing key makes getString fail.
        String accessId = properties.getString(MetaQOptions.MQ.ACCESS_ID.key().toLowerCase());
        String accessKey = properties.getString(MetaQOptions.MQ.ACCESS_KEY.key().toLowerCase());
        String endPoint = properties.getString(MetaQOptions.MQ.END_POINT.key().toLowerCase());
        return MetaQConnect.createProperties(accessId, accessKey, endPoint, properties);
    }

    @Override
    public String factoryIdentifier() {
        return "mq";
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        Set<ConfigOption<?>> requiredOptions = new HashSet<>();
        requiredOptions.add(MetaQOptions.MQ.TOPIC_NAME);
        requiredOptions.add(MetaQOptions.MQ.CONSUMER_GROUP);
        // The pull interval is required, so a source table without it is rejected during option
        // validation.
        requiredOptions.add(MetaQOptions.MQ.PULL_INTERVAL_MS);
        requiredOptions.add(MetaQOptions.MQ.ACCESS_ID);
        requiredOptions.add(MetaQOptions.MQ.ACCESS_KEY);
        requiredOptions.add(MetaQOptions.MQ.END_POINT);
        return requiredOptions;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        Set<ConfigOption<?>> optionalOptions = new HashSet<>();
        optionalOptions.add(MetaQOptions.MQ.OPTIONAL_TAG);
        // The starting message offset is optional.
        optionalOptions.add(MetaQOptions.MQ.OPTIONAL_START_MESSAGE_OFFSET);
        optionalOptions.add(MetaQOptions.MQ.OPTIONAL_INSTANCE_ID);
        optionalOptions.add(MetaQOptions.MQ.LINE_DELIMITER);
        optionalOptions.add(MetaQOptions.MQ.FIELD_DELIMITER);
        optionalOptions.add(MetaQOptions.MQ.ENCODING);
        optionalOptions.add(MetaQOptions.MQ.LENGTH_CHECK);
        optionalOptions.add(MetaQOptions.MQ.COLUMN_ERROR_DEBUG);

        // Options shared with other connectors, accepted here so that tables declaring them pass
        // validation.
        optionalOptions.add(VervericaTableOptions.USE_NEW_API);
        optionalOptions.add(VervericaTableOptions.OPTIONAL_START_TIME);
        optionalOptions.add(VervericaTableOptions.BLINK_ENVIRONMENT_TYPE_KEY);
        optionalOptions.add(VervericaTableOptions.OPTIONAL_EXIT_AFTER_FINISH);
        optionalOptions.add(VervericaTableOptions.START_TIME_MILLS);
        optionalOptions.add(VervericaTableOptions.TABLE_NAME);
        optionalOptions.add(VervericaTableOptions.TIME_ZONE);
        return optionalOptions;
    }
}
