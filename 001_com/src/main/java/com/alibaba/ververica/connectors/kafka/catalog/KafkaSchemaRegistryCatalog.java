/*
 * Builds Flink catalog tables for Kafka topics from Avro schemas held in a Confluent schema
 * registry. getTable first checks that the topic exists. getKafkaSchemaBySchemaRegistry then
 * fetches the latest "<topic>-value" schema and, when a "<topic>-key" subject is registered, the
 * key schema too. It converts each one through AvroSchemaConverter into prefixed columns, value
 * columns first. The base class turns the key field names into connector properties, and this
 * class adds the registry URL for the value format, and for the key format when key fields exist.
 * The public constructor creates a CachedSchemaRegistryClient, while the package-private one
 * accepts any client.
 */
package com.alibaba.ververica.connectors.kafka.catalog;

import com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions;
import com.alibaba.ververica.connectors.kafka.catalog.schema.KafkaSchema;
import com.alibaba.ververica.connectors.kafka.catalog.shaded.io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import com.alibaba.ververica.connectors.kafka.catalog.shaded.io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import com.alibaba.ververica.connectors.kafka.catalog.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.formats.avro.registry.confluent.AvroConfluentFormatOptions;
import org.apache.flink.formats.avro.typeutils.AvroSchemaConverter;
import org.apache.flink.streaming.connectors.kafka.table.KafkaDynamicTableFactory;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.catalog.CatalogBaseTable;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.flink.table.catalog.exceptions.TableNotExistException;
import org.apache.flink.table.factories.Factory;
import org.apache.flink.table.types.DataType;
import org.apache.flink.util.Preconditions;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catalog for kafka with schema registry - Now only confluent schema registry, and kafka schema
 * will be inferred from the registry - kafka records are serialized/deserialized in avro format.
 */
public class KafkaSchemaRegistryCatalog extends KafkaCatalogBase {

    /**
     * Registry subjects are the topic name plus one of these suffixes, so topic "orders" maps to
     * subjects "orders-value" and "orders-key".
     */
    private static final String CONFLUENT_VALUE_SCHEMA_NAME_SUFFIX = "-value";
    private static final String CONFLUENT_KEY_SCHEMA_NAME_SUFFIX = "-key";

    private static final Logger LOG = LoggerFactory.getLogger(KafkaSchemaRegistryCatalog.class);

    // schema registry client

    private final String schemaRegistryUrl;
    /**
     * Every registry lookup goes through this one client: both the latest-metadata fetch and the
     * subject listing.
     */
    private final SchemaRegistryClient schemaRegistryClient;

    /**
     * Starts empty here and takes part in equals and hashCode, so two catalogs are only equal when
     * these maps match.
     */
    @VisibleForTesting Map<String, String> kafkaProps;

    public KafkaSchemaRegistryCatalog(
            String catalogName,
            @Nullable String databaseName,
            String bootstrapServers,
            String schemaUrl,
            int schemaCapacity,
            String groupId,
            String format,
            String keyPrefix,
            String valuePrefix,
            Properties catalogProperties) {
        // schemaCapacity is passed as the cache size of the CachedSchemaRegistryClient that the
        // test constructor then receives as its client.
        this(
                catalogName,
                databaseName,
                bootstrapServers,
                schemaUrl,
                new CachedSchemaRegistryClient(schemaUrl, schemaCapacity),
                groupId,
                format,
                keyPrefix,
                valuePrefix,
                catalogProperties);
    }

    @VisibleForTesting
    KafkaSchemaRegistryCatalog(
            String catalogName,
            @Nullable String databaseName,
            String bootstrapServers,
            String schemaUrl,
            SchemaRegistryClient client,
            String groupId,
            String format,
            String keyPrefix,
            String valuePrefix,
            Properties catalogProperties) {
        // A null database name becomes KafkaCatalogOptions.DEFAULT_DATABASE_NAME ("kafka") before
        // the base constructor runs, which happens before the URL check below.
        super(
                catalogName,
                databaseName == null ? KafkaCatalogOptions.DEFAULT_DATABASE_NAME : databaseName,
                bootstrapServers,
                groupId,
                format,
                keyPrefix,
                valuePrefix,
                catalogProperties);
        // Null, empty or whitespace-only URLs fail with IllegalArgumentException, so
        // schemaRegistryUrl is non-blank for getTable, equals and hashCode.
        Preconditions.checkArgument(
                !StringUtils.isNullOrWhitespaceOnly(schemaUrl),
                "Schema Registry URL can not be null or empty.");
        this.schemaRegistryUrl = schemaUrl;
        this.schemaRegistryClient = client;
        this.kafkaProps = new HashMap<>();
        LOG.info("Created SchemaRegistryCatalog '{}'", catalogName);
    }

    @Override
    public Optional<Factory> getFactory() {
        return Optional.of(new KafkaDynamicTableFactory());
    }

    @Override
    public CatalogBaseTable getTable(ObjectPath tablePath)
            throws TableNotExistException, CatalogException {
        // The table's object name is used directly as the Kafka topic and as the base of both
        // registry subject names.
        String topic = tablePath.getObjectName();

        // check whether the table exists
        if (!tableExists(tablePath)) {
            // Existence is checked before any registry call, so an unknown topic yields
            // TableNotExistException rather than a CatalogException from the registry.
            throw new TableNotExistException(getName(), tablePath);
        }

        // Throws CatalogException if the value subject is missing or the registry cannot be
        // reached.
        KafkaSchema kafkaSchema = getKafkaSchemaBySchemaRegistry(topic);

        // retrieve the connector properties
        Map<String, String> props =
                createTableProperties(
                        topic, kafkaSchema.getKeyFieldNames(), KafkaConnectorType.KAFKA);
        // Without this entry the value format would not know which registry to read writer schemas
        // from; the key is "value." + "avro-confluent." + the URL option's key.
        props.put(
                String.format("value.%s.%s", "avro-confluent", AvroConfluentFormatOptions.URL.key()),
                schemaRegistryUrl);
        // The key-format URL is only needed when a key subject was found; otherwise keyFieldNames
        // is empty and no key format is configured.
        if (!kafkaSchema.getKeyFieldNames().isEmpty()) {
            props.put(
                    String.format(
                            "key.%s.%s", "avro-confluent", AvroConfluentFormatOptions.URL.key()),
                    schemaRegistryUrl);
        }

        // The table has no comment and no partition keys; only the schema and the connector
        // properties carry information.
        return CatalogTable.of(kafkaSchema.getSchema(), null, Collections.emptyList(), props);
    }

    /**
     * Takes the latest registered version of the subject, converts the Avro schema string to a
     * Flink DataType, and lets the base class fromRowDataType turn it into columns whose names
     * carry the given prefix.
     */
    private Schema getSchemaForAvroSchema(String subject, String prefix)
            throws RestClientException, IOException {
        String avroSchemaString =
                schemaRegistryClient.getLatestSchemaMetadata(subject).getSchema();
        DataType dataType = AvroSchemaConverter.convertToDataType(avroSchemaString);
        return fromRowDataType(dataType, prefix);
    }

    private KafkaSchema getKafkaSchemaBySchemaRegistry(String topic) {
        try {
            String valueTopic = topic + CONFLUENT_VALUE_SCHEMA_NAME_SUFFIX;
            String keyTopic = topic + CONFLUENT_KEY_SCHEMA_NAME_SUFFIX;
            LinkedHashSet<String> keyFieldNames = new LinkedHashSet<>();

            Schema.Builder builder = Schema.newBuilder();

            // The value subject is mandatory: if it is not registered, the registry call throws
            // and the whole lookup fails.
            Schema valueSchema = getSchemaForAvroSchema(valueTopic, valuePrefix);
            builder.fromColumns(valueSchema.getColumns());

            // The key subject is optional, and its presence is tested against the full subject
            // list fetched on each call.
            if (schemaRegistryClient.getAllSubjects().contains(keyTopic)) {
                Schema keySchema = getSchemaForAvroSchema(keyTopic, keyPrefix);
                // Key names are taken after prefixing and kept in column order by the
                // LinkedHashSet; they drive the key fields and key-format properties in getTable.
                keyFieldNames.addAll(
                        keySchema.getColumns().stream()
                                .map(Schema.UnresolvedColumn::getName)
                                .collect(Collectors.toList()));
                // Key columns are added after the value columns, so the table's column order is
                // value fields, then key fields.
                builder.fromColumns(keySchema.getColumns());
            }

            // The base class appends Kafka metadata columns and the primary key PK to the merged
            // schema before it is wrapped.
            return new KafkaSchema(
                    appendKafkaMetadataAndPK(builder.build(), PK), keyFieldNames, false, false);
        } catch (IOException | RestClientException e) {
            // IO and REST failures are both reported as CatalogException naming the topic and the
            // registry URL.
            throw new CatalogException(
                    String.format(
                            "Failed getting table %s from schema registry %s",
                            topic, schemaRegistryUrl),
                    e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KafkaSchemaRegistryCatalog)) {
            return false;
        }
        KafkaSchemaRegistryCatalog that = (KafkaSchemaRegistryCatalog) o;
        // The registry client is not compared, so catalogs with different client instances but
        // equal settings are equal.
        return super.equals(o)
                && schemaRegistryUrl.equals(that.schemaRegistryUrl)
                && kafkaProps.equals(that.kafkaProps);
    }

    @Override
    public int hashCode() {
        // Hashes the base fields directly plus the URL and kafkaProps, leaving the client out just
        // as equals does.
        return Objects.hash(
                catalogProperties,
                bootstrapServers,
                groupId,
                keyPrefix,
                valuePrefix,
                format,
                schemaRegistryUrl,
                kafkaProps);
    }
}
