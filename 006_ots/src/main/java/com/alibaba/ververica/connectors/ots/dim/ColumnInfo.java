/*
 * Describes one column of the lookup table. It holds the column's field name, its Flink logical
 * type, its position among the lookup keys and its position in the table row, so loaded rows can
 * be read by table position and their values placed in lookup-key order.
 */
package com.alibaba.ververica.connectors.ots.dim;

import java.io.Serializable;

import org.apache.flink.table.types.logical.LogicalType;

/**
 * Column information.
 */
public class ColumnInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final LogicalType type;

    private final int lookupKeyIndex;

    private final int tableIndex;

    /**
     * The two indexes are passed boxed but stored as int, so a null for either one throws
     * NullPointerException here. The getters box them again.
     */
    public ColumnInfo(String fieldName, LogicalType type, Integer lookupKeyIndex, Integer tableIndex) {
        this.fieldName = fieldName;
        this.type = type;
        this.lookupKeyIndex = lookupKeyIndex;
        this.tableIndex = tableIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public LogicalType getType() {
        return type;
    }

    public Integer getLookupKeyIndex() {
        return lookupKeyIndex;
    }

    public Integer getTableIndex() {
        return tableIndex;
    }
}
