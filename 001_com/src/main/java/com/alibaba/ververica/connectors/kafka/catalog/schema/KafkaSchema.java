package com.alibaba.ververica.connectors.kafka.catalog.schema;

import java.util.LinkedHashSet;

import org.apache.flink.table.api.Schema;

/** A schema include the table schema of Flink and some information of the Kafka topic. */
public class KafkaSchema {

    private final Schema schema;

    // the key fields names in the schema[keyPrefix + fieldName]
    private final LinkedHashSet<String> keyFieldNames;

    // treat the key of the record as raw if its format is not the same as other records.
    // for examle, records of topic A in the flink job A have format json as key, but
    // there are also some records in the topic A which have string format as key, then
    // we treat its key as raw.
    private final boolean treatKeyAsRaw;

    // whether the kafka topic is upsert-kafka
    private final boolean isUpsertKafka;

    /**
     * The key name set is stored as given, not copied, so later changes by the caller show up
     * here.
     */
    public KafkaSchema(
            Schema schema,
            LinkedHashSet<String> keyFieldNames,
            boolean treatKeyAsRaw,
            boolean isUpsertKafka) {
        this.schema = schema;
        this.keyFieldNames = keyFieldNames;
        this.treatKeyAsRaw = treatKeyAsRaw;
        this.isUpsertKafka = isUpsertKafka;
    }

    public Schema getSchema() {
        return schema;
    }

    /**
     * This returns the internal set itself, so changes made through it alter this schema.
     */
    public LinkedHashSet<String> getKeyFieldNames() {
        return keyFieldNames;
    }

    public boolean getTreatKeyAsRaw() {
        return treatKeyAsRaw;
    }

    public boolean isUpsertKafka() {
        return isUpsertKafka;
    }
}
