package org.apache.flink.table.data;

import org.apache.flink.table.catalog.ObjectPath;

import java.io.Serializable;

/**
 * Stand-in for SourceRecord, a type that a vendor fork of Apache Flink adds: a row of a table
 * together with the schema it was read with.
 */
public class SourceRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ObjectPath tablePath;
    private final SchemaSpec schema;
    private final RowData row;

    public SourceRecord(ObjectPath tablePath, SchemaSpec schema, RowData row) {
        this.tablePath = tablePath;
        this.schema = schema;
        this.row = row;
    }

    public ObjectPath getTablePath() {
        return tablePath;
    }

    public SchemaSpec getSchema() {
        return schema;
    }

    public RowData getRow() {
        return row;
    }

    @Override
    public String toString() {
        return tablePath + " " + schema + " " + row;
    }
}
