package org.apache.flink.streaming.connectors.kafka.table;

import org.apache.flink.configuration.ConfigOption;

import java.util.List;

import static org.apache.flink.configuration.ConfigOptions.key;

/**
 * Stand-in for options that a vendor fork of Apache Flink adds to the Kafka connector's
 * KafkaConnectorOptions. Apache Flink's Kafka connector rejects them.
 */
public class KafkaConnectorForkOptions {

    /** The prefix of the value columns' names, which the value format doesn't see. */
    public static final ConfigOption<String> VALUE_FIELDS_PREFIX =
            key("value.fields-prefix").stringType().noDefaultValue();

    /** The headers that a source keeps. */
    public static final ConfigOption<List<String>> SCAN_HEADER_FILTER =
            key("scan.header-filter").stringType().asList().noDefaultValue();
}
