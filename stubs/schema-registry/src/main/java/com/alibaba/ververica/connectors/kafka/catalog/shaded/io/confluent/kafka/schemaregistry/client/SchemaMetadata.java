package com.alibaba.ververica.connectors.kafka.catalog.shaded.io.confluent.kafka.schemaregistry.client;

/** Stand-in for the schema registry client's SchemaMetadata: a schema version of a subject. */
public class SchemaMetadata {

    private final String schema;

    public SchemaMetadata(String schema) {
        this.schema = schema;
    }

    /** The schema's text, an Avro schema in JSON. */
    public String getSchema() {
        return schema;
    }
}
