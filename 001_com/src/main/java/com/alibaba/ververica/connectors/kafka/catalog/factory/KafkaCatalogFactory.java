/*
 * A Flink CatalogFactory for the "kafka" catalog type that returns a JSON-inferring catalog or a
 * schema-registry catalog. createCatalog validates every option except "properties."-prefixed
 * keys. checkOptions then requires the format to match whether a registry URL is set. With no URL
 * it builds KafkaJsonCatalog, and otherwise KafkaSchemaRegistryCatalog. Both receive a group id
 * made from DEFAULT_GROUP_ID plus a random long, key/value prefixes defaulting to "key_" and
 * "value_", and the passthrough client properties with their "properties." prefix removed.
 */
package com.alibaba.ververica.connectors.kafka.catalog.factory;

import com.alibaba.ververica.connectors.kafka.catalog.KafkaJsonCatalog;
import com.alibaba.ververica.connectors.kafka.catalog.KafkaSchemaRegistryCatalog;
import com.alibaba.ververica.connectors.kafka.catalog.aliyun.AliyunKafkaClientParams;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.formats.avro.registry.confluent.AvroConfluentFormatOptions;
import org.apache.flink.formats.common.TimestampFormat;
import org.apache.flink.formats.json.JsonFormatFactory;
import org.apache.flink.formats.json.JsonFormatOptionsUtil;
import org.apache.flink.table.catalog.Catalog;
import org.apache.flink.table.factories.CatalogFactory;
import org.apache.flink.table.factories.FactoryUtil;

import static com.alibaba.ververica.connectors.kafka.catalog.aliyun.AliyunKafkaClientParams.createAliyunKafkaClientParams;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.ALIYUN_KAFKA_AK;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.ALIYUN_KAFKA_ENDPOINT;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.ALIYUN_KAFKA_INSTANCE_ID;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.ALIYUN_KAFKA_REGION_ID;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.ALIYUN_KAFKA_SK;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.COMPACTED_TOPIC_AS_UPSERT_TABLE;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.DEFAULT_DATABASE;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.DEFAULT_GROUP_ID;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.DEFAULT_KEY_PREFIX;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.DEFAULT_VALUE_PREFIX;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.MAX_FETCH_RECORDS;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.PARSE_KEY_ERROR_FIELD_NAME;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.SCHEMA_CAPACITY;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.getOtherProperties;
import static org.apache.flink.formats.json.JsonInferSchemaOptions.INFER_SCHEMA_FLATTEN_NECOLUMNS_ENABLE;
import static org.apache.flink.formats.json.JsonInferSchemaOptions.INFER_SCHEMA_PRIMITIVE_AS_STRING;
import static org.apache.flink.formats.json.JsonFormatOptions.TIMESTAMP_FORMAT;
import static org.apache.flink.streaming.connectors.kafka.table.KafkaConnectorOptions.KEY_FIELDS_PREFIX;
import static org.apache.flink.streaming.connectors.kafka.table.KafkaConnectorOptions.PROPS_BOOTSTRAP_SERVERS;
import static org.apache.flink.streaming.connectors.kafka.table.KafkaConnectorForkOptions.VALUE_FIELDS_PREFIX;
import static org.apache.flink.util.Preconditions.checkState;

/**
 * Catalog factory for {@link KafkaSchemaRegistryCatalog} and {@link KafkaJsonCatalog}, depending on
 * the format option being avro-confluent or json.
 */
public class KafkaCatalogFactory implements CatalogFactory {

    @Override
    public String factoryIdentifier() {
        // Flink matches this identifier against the catalog's 'type' option when it selects this
        // factory.
        return KafkaCatalogOptions.IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // Both options must be present, or helper validation fails before any catalog is built.
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(PROPS_BOOTSTRAP_SERVERS);
        options.add(FactoryUtil.FORMAT);
        return options;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        // Together with the required options, these are the only keys that validateExcept accepts;
        // any other key lacking the "properties." prefix is rejected.
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(AvroConfluentFormatOptions.URL);
        options.add(SCHEMA_CAPACITY);
        options.add(DEFAULT_DATABASE);
        options.add(MAX_FETCH_RECORDS);
        options.add(COMPACTED_TOPIC_AS_UPSERT_TABLE);
        options.add(KEY_FIELDS_PREFIX);
        options.add(VALUE_FIELDS_PREFIX);
        options.add(PARSE_KEY_ERROR_FIELD_NAME);
        options.add(TIMESTAMP_FORMAT);
        options.add(INFER_SCHEMA_FLATTEN_NECOLUMNS_ENABLE);
        options.add(INFER_SCHEMA_PRIMITIVE_AS_STRING);
        options.add(ALIYUN_KAFKA_AK);
        options.add(ALIYUN_KAFKA_SK);
        options.add(ALIYUN_KAFKA_INSTANCE_ID);
        options.add(ALIYUN_KAFKA_ENDPOINT);
        options.add(ALIYUN_KAFKA_REGION_ID);
        return options;
    }

    @Override
    public Catalog createCatalog(Context context) {
        final FactoryUtil.CatalogFactoryHelper helper =
                FactoryUtil.createCatalogFactoryHelper(this, context);
        // options with the 'properties.' prefix are exempt from validation
        helper.validateExcept("properties.");
        final ReadableConfig catalogOptions = helper.getOptions();

        // Runs before either catalog is constructed, so a format that does not match the presence
        // of a URL fails before any Kafka or registry client is set up.
        checkOptions(catalogOptions);

        final String formatIdentifier = catalogOptions.get(FactoryUtil.FORMAT);
        // The timestamp format is only consumed by the JSON branch.
        final TimestampFormat timestampOption =
                JsonFormatOptionsUtil.getTimestampFormat(catalogOptions);
        final String schemaRegistryUrl =
                catalogOptions.getOptional(AvroConfluentFormatOptions.URL).orElse(null);

        // These parameters are built in both branches but passed only to KafkaJsonCatalog.
        AliyunKafkaClientParams aliyunKafkaClientParams =
                createAliyunKafkaClientParams(catalogOptions);

        // A missing registry URL selects schema inference from topic records, and checkOptions has
        // already ensured that the format is json here. Each catalog gets its own group id;
        // because nextLong can be negative, a value of -42 gives "catalogReader-42".
        if (schemaRegistryUrl == null) {
            return new KafkaJsonCatalog(
                    context.getName(),
                    catalogOptions.get(DEFAULT_DATABASE),
                    catalogOptions.get(PROPS_BOOTSTRAP_SERVERS),
                    DEFAULT_GROUP_ID + ThreadLocalRandom.current().nextLong(),
                    formatIdentifier,
                    catalogOptions.getOptional(KEY_FIELDS_PREFIX).orElse(DEFAULT_KEY_PREFIX),
                    catalogOptions.getOptional(VALUE_FIELDS_PREFIX).orElse(DEFAULT_VALUE_PREFIX),
                    catalogOptions.get(MAX_FETCH_RECORDS),
                    catalogOptions.get(COMPACTED_TOPIC_AS_UPSERT_TABLE),
                    getOtherProperties(context.getOptions(), "properties."),
                    catalogOptions.get(INFER_SCHEMA_FLATTEN_NECOLUMNS_ENABLE),
                    catalogOptions.get(INFER_SCHEMA_PRIMITIVE_AS_STRING),
                    timestampOption,
                    catalogOptions.get(PARSE_KEY_ERROR_FIELD_NAME),
                    aliyunKafkaClientParams);
        }
        // This branch is only reached with format avro-confluent. It uses SCHEMA_CAPACITY for the
        // registry client cache, and the JSON-inference, fetch-limit and Aliyun options are not
        // passed on.
        return new KafkaSchemaRegistryCatalog(
                context.getName(),
                catalogOptions.get(DEFAULT_DATABASE),
                catalogOptions.get(PROPS_BOOTSTRAP_SERVERS),
                schemaRegistryUrl,
                catalogOptions.get(SCHEMA_CAPACITY),
                DEFAULT_GROUP_ID + ThreadLocalRandom.current().nextLong(),
                formatIdentifier,
                catalogOptions.getOptional(KEY_FIELDS_PREFIX).orElse(DEFAULT_KEY_PREFIX),
                catalogOptions.getOptional(VALUE_FIELDS_PREFIX).orElse(DEFAULT_VALUE_PREFIX),
                getOtherProperties(context.getOptions(), "properties."));
    }

    /**
     * A set URL requires format "avro-confluent", and an unset URL requires "json". For example,
     * format=json with a URL fails the second check, and checkState reports this as
     * IllegalStateException.
     */
    private void checkOptions(ReadableConfig catalogOptions) {
        String schemaRegistryUrl =
                catalogOptions.getOptional(AvroConfluentFormatOptions.URL).orElse(null);
        String formatIdentifier = catalogOptions.get(FactoryUtil.FORMAT);
        if (schemaRegistryUrl == null) {
            checkState(
                    JsonFormatFactory.IDENTIFIER.equals(formatIdentifier),
                    String.format(
                            "Now only support parsing %s format to get schema, actual is %s.",
                            JsonFormatFactory.IDENTIFIER, formatIdentifier));
        } else {
            checkState(
                    "avro-confluent".equals(formatIdentifier),
                    String.format(
                            "Catalog using schema registry now only support %s format, actual is %s.",
                            "avro-confluent", formatIdentifier));
        }
    }
}
