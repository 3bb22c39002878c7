package com.alibaba.ververica.connectors.metaq;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/**
 * Optional parameters in DDL. These parameters determines the behaviors of the connector.
 */
public class MetaQOptions {

	/** Connect with access id, access key and endpoint. */
	public static class MQ extends MetaQBase {
		public static final String IDENTIFIER = "mq";

		public static final ConfigOption<String> ACCESS_ID =
			ConfigOptions.key("accessId").noDefaultValue();

		public static final ConfigOption<String> ACCESS_KEY =
			ConfigOptions.key("accessKey").noDefaultValue();

		public static final ConfigOption<String> END_POINT =
			ConfigOptions.key("endpoint").noDefaultValue();

		public static final ConfigOption<String> INNER_MQ_DOMAIN_SUBGROUP =
			ConfigOptions.key("__inner__blink_mq_domain_subgroup__").noDefaultValue();

		public static final ConfigOption<String> OPTIONAL_NAME_SERVER_SUBGROUP =
			ConfigOptions.key("nameServerSubgroup").noDefaultValue();

		public static final ConfigOption<String> OPTIONAL_INSTANCE_ID =
			ConfigOptions.key("instanceID").noDefaultValue();
	}

	/** Options for the "metaq" connector. */
	public static class MetaQ extends MetaQBase {
		public static final String IDENTIFIER = "metaq";
	}

	public static class MetaQBase {

		/** Required parameters for Source and Sink **/

		public static final ConfigOption<String> TOPIC_NAME =
			ConfigOptions.key("topic").noDefaultValue();

		public static final ConfigOption<String> CONSUMER_GROUP =
			ConfigOptions.key("consumerGroup").noDefaultValue();

		public static final ConfigOption<String> PRODUCER_GROUP =
			ConfigOptions.key("producerGroup").noDefaultValue();

		/** Optional parameters for Source and Sink **/

		public static final ConfigOption<Integer> PULL_INTERVAL_MS =
			ConfigOptions.key("pullIntervalMs").defaultValue(-1);

		public static final ConfigOption<Integer> OPTIONAL_START_MESSAGE_OFFSET =
			ConfigOptions.key("startMessageOffset").defaultValue(-1);

		public static final ConfigOption<String> OPTIONAL_END_TIME =
			ConfigOptions.key("endTime").noDefaultValue();

		public static final ConfigOption<String> OPTIONAL_UNIT_NAME =
			ConfigOptions.key("unitName").noDefaultValue();

		public static final ConfigOption<String> OPTIONAL_TAG =
			ConfigOptions.key("tag").noDefaultValue();

		public static final ConfigOption<Boolean> OPTIONAL_IGNORE_CHECKPOINTED_CURSOR =
			ConfigOptions.key("ignoreCheckpointedCursor").defaultValue(false);

		public static final ConfigOption<String> OPTIONAL_FIELD_DELIMITER =
			ConfigOptions.key("fieldDelimiter").defaultValue("\u0001");

		public static final ConfigOption<String> OPTIONAL_ENCODING =
			ConfigOptions.key("encoding").defaultValue("utf-8");

		public static final ConfigOption<Integer> OPTIONAL_WRITE_RETRY_TIMES =
			ConfigOptions.key("retryTimes").defaultValue(10);

		public static final ConfigOption<Long> OPTIONAL_WRITE_SLEEP_TIME_MS =
			ConfigOptions.key("sleepTimeMs").defaultValue(5000L);

		public static final ConfigOption<Boolean> OPTIONAL_WRITE_IS_DYNAMIC_TAG =
			ConfigOptions.key("isDynamicTag").defaultValue(false);

		public static final ConfigOption<String> OPTIONAL_WRITE_DYNAMIC_TAG_COLUMN =
			ConfigOptions.key("dynamicTagColumn").noDefaultValue();

		public static final ConfigOption<Boolean> OPTIONAL_WRITE_DYNAMIC_TAG_COLUMN_WRITE_INCLUDED =
			ConfigOptions.key("dynamicTagColumnWriteIncluded").defaultValue(true);

		public static final ConfigOption<String> OPTIONAL_WRITE_KEY_COLUMNS =
			ConfigOptions.key("keyColumns").noDefaultValue();

		public static final ConfigOption<Boolean> OPTIONAL_WRITE_KEYS_TO_BODY =
			ConfigOptions.key("writeKeysToBody").defaultValue(false);

		public static final ConfigOption<String> LINE_DELIMITER =
			ConfigOptions.key("lineDelimiter").defaultValue("\n");

		public static final ConfigOption<String> FIELD_DELIMITER =
			ConfigOptions.key("fieldDelimiter").defaultValue("\u0001");

		public static final ConfigOption<String> ENCODING =
			ConfigOptions.key("encoding").defaultValue("UTF-8");

		public static final ConfigOption<String> LENGTH_CHECK =
			ConfigOptions.key("lengthCheck").defaultValue("NONE");

		public static final ConfigOption<Boolean> COLUMN_ERROR_DEBUG =
			ConfigOptions.key("columnErrorDebug")
				.defaultValue(true);

		public static final ConfigOption<Long> PARTITION_DISCOVERY_INTERVAL_MS =
			ConfigOptions.key("partitionDiscoveryIntervalMs")
				.longType()
				.defaultValue(30000L)
				.withDescription(
					"The interval in milliseconds for the Kafka source to discover the new partitions. "
					+ "A non-positive value disables the partition discovery.");
	}
}
