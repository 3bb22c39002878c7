package org.apache.flink.table.data;

import org.apache.flink.table.catalog.ObjectPath;

/**
 * Stand-in for SchemaAwareSinkRecord, a type that a vendor fork of Apache Flink adds: a {@link
 * SinkRecord} together with its schema, what a value format writes.
 */
public class SchemaAwareSinkRecord extends SinkRecord {

    private static final long serialVersionUID = 1L;

    private final SchemaSpec schema;

    public SchemaAwareSinkRecord(ObjectPath tablePath, SchemaSpec schema, int schemaId, RowData row) {
        super(tablePath, schemaId, row);
        this.schema = schema;
    }

    public SchemaSpec getSchema() {
        return schema;
    }
}
