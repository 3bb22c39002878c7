/*
 * Declares which options an "mq" sink table must and may set, and turns its credential options
 * into client properties. getMQProperties pulls the access id, access key and endpoint out of the
 * descriptor and hands them, with the whole descriptor, to MetaQConnect.createProperties. The sink
 * requires a producer group, where the source factory requires a consumer group and a pull
 * interval.
 */
package com.alibaba.ververica.connectors.mq;

import com.alibaba.ververica.connectors.metaq.AbstractDynamicTableSinkFactory;
import com.alibaba.ververica.connectors.metaq.MetaQConnect;
import com.alibaba.ververica.connectors.metaq.MetaQOptions;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.descriptors.DescriptorProperties;

public class MQDynamicTableSinkFactory extends AbstractDynamicTableSinkFactory {

    @Override
    public Properties getMQProperties(DescriptorProperties properties) {
        // Keys are lower-cased before lookup, so the descriptor must hold them in lower case;
        // DescriptorProperties.getString fails when a key is absent.
        String accessId = properties.getString(MetaQOptions.MQ.ACCESS_ID.key().toLowerCase());
        String accessKey = properties.getString(MetaQOptions.MQ.ACCESS_KEY.key().toLowerCase());
        String endPoint = properties.getString(MetaQOptions.MQ.END_POINT.key().toLowerCase());

        // The full descriptor is passed along with the three extracted credential values.
        return MetaQConnect.createProperties(accessId, accessKey, endPoint, properties);
    }

    @Override
    public String factoryIdentifier() {
        return "mq";
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        Set<ConfigOption<?>> requiredOptions = new HashSet<>();
        // A producer group is needed to send messages.
        requiredOptions.add(MetaQOptions.MQ.TOPIC_NAME);
        requiredOptions.add(MetaQOptions.MQ.PRODUCER_GROUP);
        requiredOptions.add(MetaQOptions.MQ.ACCESS_ID);
        requiredOptions.add(MetaQOptions.MQ.ACCESS_KEY);
        requiredOptions.add(MetaQOptions.MQ.END_POINT);
        return requiredOptions;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        Set<ConfigOption<?>> optionalOptions = new HashSet<>();
        // Write retry count and sleep time are optional and only apply to the sink.
        optionalOptions.add(MetaQOptions.MQ.OPTIONAL_TAG);
        optionalOptions.add(MetaQOptions.MQ.OPTIONAL_WRITE_RETRY_TIMES);
        optionalOptions.add(MetaQOptions.MQ.OPTIONAL_WRITE_SLEEP_TIME_MS);
        optionalOptions.add(MetaQOptions.MQ.OPTIONAL_INSTANCE_ID);
        optionalOptions.add(MetaQOptions.MQ.FIELD_DELIMITER);
        optionalOptions.add(MetaQOptions.MQ.ENCODING);
        return optionalOptions;
    }
}
