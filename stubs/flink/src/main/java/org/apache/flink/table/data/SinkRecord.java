package org.apache.flink.table.data;

import org.apache.flink.table.catalog.ObjectPath;

import java.io.Serializable;

/**
 * Stand-in for SinkRecord, a type that a vendor fork of Apache Flink adds: a row of a table to
 * write, with the id of the schema it has (see {@link org.apache.flink.table.evolution.SchemaClient}).
 */
public class SinkRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ObjectPath tablePath;
    private final int schemaId;
    private final RowData row;

    public SinkRecord(ObjectPath tablePath, int schemaId, RowData row) {
        this.tablePath = tablePath;
        this.schemaId = schemaId;
        this.row = row;
    }

    public ObjectPath getTablePath() {
        return tablePath;
    }

    public int getSchemaId() {
        return schemaId;
    }

    public RowData getRow() {
        return row;
    }
}
