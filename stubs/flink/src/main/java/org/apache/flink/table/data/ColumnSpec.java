package org.apache.flink.table.data;

import org.apache.flink.table.types.DataType;

import java.io.Serializable;

/** Stand-in for ColumnSpec, a type that a vendor fork of Apache Flink adds: a column of a {@link SchemaSpec}. */
public class ColumnSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataType dataType;

    public ColumnSpec(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + " " + dataType;
    }
}
