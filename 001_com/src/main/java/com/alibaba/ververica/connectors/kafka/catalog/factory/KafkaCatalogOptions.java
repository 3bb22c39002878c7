/*
 * Holds the constants and ConfigOption definitions for the kafka catalog, which
 * KafkaCatalogFactory reads when building a catalog. DEFAULT_DATABASE_NAME is also the fallback
 * that KafkaSchemaRegistryCatalog applies when it is given a null database name.
 * getOtherProperties collects the prefixed passthrough settings into a Properties object, with the
 * prefix stripped from each key.
 */
package com.alibaba.ververica.connectors.kafka.catalog.factory;

import java.util.Map;
import java.util.Properties;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.streaming.connectors.kafka.table.KafkaConnectorOptions;

import static org.apache.flink.configuration.ConfigOptions.key;

/** Options for catalog. */
public class KafkaCatalogOptions {

    public static final String IDENTIFIER = "kafka";

    public static final String DEFAULT_DATABASE_NAME = "kafka";

    public static final String DEFAULT_PARSE_KEY_ERROR_FIELD_NAME = "col";

    public static final String DEFAULT_GROUP_ID = "catalogReader";

    /**
     * This is the default cache size given to the CachedSchemaRegistryClient through
     * SCHEMA_CAPACITY.
     */
    public static final Integer DEFAULT_SCHEMA_CAPACITY = 1000;

    public static final String DEFAULT_KEY_PREFIX = "key_";

    public static final String DEFAULT_VALUE_PREFIX = "value_";

    /**
     * The token that users write inside CDAS_TOPIC_PATTERN to stand for the table name.
     */
    public static final String TABLE_PLACEHOLDER = "{table-name}";

    public static final ConfigOption<String> DEFAULT_DATABASE =
            key("default-database")
                    .stringType()
                    .defaultValue(KafkaCatalogOptions.DEFAULT_DATABASE_NAME)
                    .withDescription(
                            "Default database name, the default value is "
                                    + KafkaCatalogOptions.DEFAULT_DATABASE_NAME
                                    + ".");

    public static final ConfigOption<String> PARSE_KEY_ERROR_FIELD_NAME =
            key("infer-schema.parse-key-error.field-name")
                    .stringType()
                    .defaultValue(KafkaCatalogOptions.DEFAULT_PARSE_KEY_ERROR_FIELD_NAME)
                    .withDescription(
                            "Default field name for kafka key if fail to parse kafka key, the default value is '"
                                    + DEFAULT_PARSE_KEY_ERROR_FIELD_NAME
                                    + "'.");

    /**
     * Defaults to 10 and is passed only to the JSON catalog, which uses it as the record limit
     * when inferring schemas.
     */
    public static final ConfigOption<Integer> MAX_FETCH_RECORDS =
            key("max.fetch.records")
                    .intType()
                    .defaultValue(10)
                    .withDescription("The max number of records to be parsed by the catalog.");

    /**
     * Only the schema-registry branch of the factory reads this option.
     */
    public static final ConfigOption<Integer> SCHEMA_CAPACITY =
            key("schema-capacity")
                    .intType()
                    .defaultValue(DEFAULT_SCHEMA_CAPACITY);

    public static final ConfigOption<Boolean> COMPACTED_TOPIC_AS_UPSERT_TABLE =
            key("infer-schema.compacted-topic-as-upsert-table")
                    .booleanType()
                    .defaultValue(true)
                    .withDescription(
                            "Whether treat the compacted topic with non-empty key fields as an upsert kafka table.");

    /**
     * This and the following Aliyun options have no defaults, so they are absent unless the user
     * sets them.
     */
    public static final ConfigOption<String> ALIYUN_KAFKA_AK =
            key("aliyun.kafka.accessKeyId")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("User AccessKey ID.");

    public static final ConfigOption<String> ALIYUN_KAFKA_SK =
            key("aliyun.kafka.accessKeySecret")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("User AccessKey Secret.");

    public static final ConfigOption<String> ALIYUN_KAFKA_INSTANCE_ID =
            key("aliyun.kafka.instanceId")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("The instance id of the aliyun kafka.");

    public static final ConfigOption<String> ALIYUN_KAFKA_ENDPOINT =
            key("aliyun.kafka.endpoint")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("The endpoint of the aliyun kafka.");

    public static final ConfigOption<String> ALIYUN_KAFKA_REGION_ID =
            key("aliyun.kafka.regionId")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("The region id of the aliyun kafka.");

    /**
     * For example, with pattern "mydbPrefix-{table-name}", table "sourceTable" maps to topic
     * "mydbPrefix-sourceTable".
     */
    public static final ConfigOption<String> CDAS_TOPIC_PATTERN =
            key("cdas.topic.pattern")
                    .stringType()
                    .noDefaultValue()
                    .withDescription(
                            "Define the topic pattern when creating topics in the CDAS sql."
                                    + "User should use "
                                    + KafkaCatalogOptions.TABLE_PLACEHOLDER
                                    + " as the placeholder "
                                    + "for the table name. For example, when using the topic pattern "
                                    + "'mydbPrefix-"
                                    + KafkaCatalogOptions.TABLE_PLACEHOLDER
                                    + "', the table "
                                    + "'sourceTable' will correspond to the topic 'mydbPrefix-sourceTable' in Kafka.");

    /**
     * Copies each entry whose key starts with prefix into Properties with the prefix removed,
     * except the bootstrap-servers key, which the catalogs receive through its own option. For
     * example, with prefix "properties.", "properties.security.protocol" becomes
     * "security.protocol". A map with no prefixed keys returns an empty Properties.
     */
    public static Properties getOtherProperties(
            Map<String, String> catalogOptions, String prefix) {
        Properties properties = new Properties();

        if (hasOtherProperties(catalogOptions, prefix)) {
            catalogOptions.keySet().stream()
                    .filter(
                            key ->
                                    !KafkaConnectorOptions.PROPS_BOOTSTRAP_SERVERS.key().equals(key)
                                            && key.startsWith(prefix))
                    .forEach(
                            key -> {
                                final String value = catalogOptions.get(key);
                                final String subKey = key.substring(prefix.length());
                                properties.put(subKey, value);
                            });
        }
        return properties;
    }

    private static boolean hasOtherProperties(Map<String, String> catalogOptions, String prefix) {
        // True when at least one key starts with prefix, including the excluded bootstrap-servers
        // key, so the result may still be empty after filtering.
        return catalogOptions.keySet().stream().anyMatch(k -> k.startsWith(prefix));
    }
}
