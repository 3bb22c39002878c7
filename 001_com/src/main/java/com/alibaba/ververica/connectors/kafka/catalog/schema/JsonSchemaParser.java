/*
 * Infers a Flink table schema from a single Kafka record whose key and value are JSON.
 * parseRecordSchema sends the key and then the value through parseSchemaAndAddPrefix. That method
 * parses the bytes with the shared ObjectMapper, lets a JsonToSourceRecordConverter derive column
 * names and types, and prefixes the names. Key columns are added before value columns, and their
 * names are kept as the key field set. A key that fails to parse is replaced by one BYTES column
 * and the record is flagged as raw-keyed, while a value that fails adds no columns.
 */
package com.alibaba.ververica.connectors.kafka.catalog.schema;

import java.time.ZoneId;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.flink.formats.common.TimestampFormat;
import org.apache.flink.formats.json.JsonToRowDataInSourceRecordConverters;
import org.apache.flink.formats.json.JsonToSourceRecordConverter;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.JsonParser;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.json.JsonReadFeature;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.Schema.Builder;
import org.apache.flink.table.api.Schema.UnresolvedColumn;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.data.SourceRecord;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Kafka schema parser for data format 'json' and 'raw'. */
public class JsonSchemaParser implements RecordSchemaParser {
    private static final Logger LOG = LoggerFactory.getLogger(JsonSchemaParser.class);

    /**
     * One mapper, configured once in the constructor, creates the parser for both key and value
     * bytes.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String keyPrefix;
    private final String valuePrefix;
    private final String parseKeyErrorFullFieldName;
    /**
     * The value converter takes the flattening and primitive-as-string options, while the key
     * converter gets false for both, so these options affect only value columns.
     */
    private final JsonToSourceRecordConverter valueJsonConverter;
    private final JsonToSourceRecordConverter keyJsonConverter;

    public JsonSchemaParser(
            String keyPrefix,
            String valuePrefix,
            boolean flattenNestedColumns,
            boolean primitiveAsString,
            TimestampFormat timestampFormat,
            String parseKeyErrorFieldName) {
        this.keyPrefix = keyPrefix;
        this.valuePrefix = valuePrefix;
        // Precomputed so the fallback key column carries the key prefix, e.g. keyPrefix "key_" and
        // field name "raw" give "key_raw".
        this.parseKeyErrorFullFieldName = keyPrefix + parseKeyErrorFieldName;
        // Lets JSON strings contain raw control characters instead of failing the parse.
        objectMapper.configure(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature(), true);
        this.valueJsonConverter =
                new JsonToSourceRecordConverter(
                        new ObjectPath("test", "test"),
                        new RowType(Collections.emptyList()),
                        new JsonToRowDataInSourceRecordConverters(
                                false, true, timestampFormat, ZoneId.systemDefault()),
                        false,
                        flattenNestedColumns,
                        primitiveAsString);
        this.keyJsonConverter =
                new JsonToSourceRecordConverter(
                        new ObjectPath("test", "test"),
                        new RowType(Collections.emptyList()),
                        new JsonToRowDataInSourceRecordConverters(
                                false, true, timestampFormat, ZoneId.systemDefault()),
                        false,
                        false,
                        false);
    }

    @Override
    public Optional<KafkaSchema> parseRecordSchema(ConsumerRecord<byte[], byte[]> message) {
        Builder builder = Schema.newBuilder();

        Optional<Schema> keySchemaOptional =
                parseSchemaAndAddPrefix(message.key(), keyPrefix, keyJsonConverter);

        // A null or empty key yields a present empty schema, so only a parse failure marks the key
        // as raw.
        boolean treatKeyAsRaw = !keySchemaOptional.isPresent();

        if (treatKeyAsRaw) {
            LOG.warn(
                    String.format(
                            "Fail to parse the key of the record in topic '%s' [partition %d , "
                                    + "offset %d], it will be treated as raw format.",
                            message.topic(), message.partition(), message.offset()));
        }

        // On failure the whole key becomes one BYTES column named by
        // getFullKeyFieldNameWhenParseError.
        Schema keySchema =
                keySchemaOptional.orElseGet(
                        () -> {
                            Builder keyBuilder = Schema.newBuilder();
                            keyBuilder.column(
                                    getFullKeyFieldNameWhenParseError(), DataTypes.BYTES());
                            return keyBuilder.build();
                        });

        // Key columns enter the builder first, so they precede value columns in the built schema.
        builder.fromSchema(keySchema);

        // Insertion order keeps key names in column order; taken from keySchema, so the raw
        // fallback column is recorded as the key field too.
        LinkedHashSet<String> keyFieldNames = new LinkedHashSet<>();
        keySchema.getColumns().stream()
                .map(UnresolvedColumn::getName)
                .forEach(keyFieldNames::add);

        // A value that fails to parse contributes no columns rather than a raw fallback, and the
        // record still yields a schema.
        builder.fromSchema(
                parseSchemaAndAddPrefix(message.value(), valuePrefix, valueJsonConverter)
                        .orElseGet(() -> Schema.newBuilder().build()));
        // This parser never reports the topic as upsert-kafka.
        boolean isUpsertKafka = false;
        // The result is always present, even when both key and value failed to parse.
        return Optional.of(
                new KafkaSchema(
                        builder.build(), keyFieldNames, treatKeyAsRaw, isUpsertKafka));
    }

    public String getFullKeyFieldNameWhenParseError() {
        return parseKeyErrorFullFieldName;
    }

    private Optional<Schema> parseSchemaAndAddPrefix(
            byte[] message, String prefix, JsonToSourceRecordConverter jsonToSourceRecordConverter) {
        try {
            // A record without a key or value gets an empty schema here instead of going to the
            // converter.
            if (message == null || message.length == 0) {
                return Optional.of(Schema.newBuilder().build());
            }
            try (JsonParser root = objectMapper.getFactory().createParser(message)) {
                // A new parser has no current token; advancing puts it on the root value before
                // the converter reads it.
                if (root.currentToken() == null) {
                    root.nextToken();
                }

                SourceRecord sourceRecord = jsonToSourceRecordConverter.convert(root);
                SchemaSpec rowTypeInfo = sourceRecord.getSchema();

                // Only names are prefixed; types stay in the same positions, so the name and type
                // lists remain aligned.
                return Optional.of(
                        Schema.newBuilder()
                                .fromFields(
                                        appendPrefixToFieldNames(
                                                rowTypeInfo.getColumnNames(), prefix),
                                        rowTypeInfo.getColumnDataTypes())
                                .build());
            }
        } catch (Throwable t) {
            // Any failure lands here; the full payload is logged at debug level only, and the
            // empty result tells the caller parsing failed.
            LOG.debug(String.format("Failed to deserialize JSON '%s'.", new String(message)), t);
            LOG.error("Failed to deserialize JSON message.", t);
            return Optional.empty();
        }
    }

    /**
     * Returns the list unchanged when prefix is null, empty or whitespace; otherwise prepends it,
     * e.g. "k_" with [id, name] gives [k_id, k_name].
     */
    private List<String> appendPrefixToFieldNames(List<String> fieldNames, String prefix) {
        if (StringUtils.isNullOrWhitespaceOnly(prefix)) {
            return fieldNames;
        }
        return fieldNames.stream().map(name -> prefix + name).collect(Collectors.toList());
    }
}
