package com.alicloud.openservices.tablestore.model;

import java.io.Serializable;

/** Stand-in for the table store SDK's Column: a named attribute value. */
public class Column implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final ColumnValue value;

    /**
     * Unlike the SDK's Column, this holds no timestamp.
     */
    public Column(String name, ColumnValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public ColumnValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ":" + value;
    }
}
