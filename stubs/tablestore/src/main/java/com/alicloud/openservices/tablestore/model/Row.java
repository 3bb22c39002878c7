package com.alicloud.openservices.tablestore.model;

import java.util.Arrays;

/** Stand-in for the table store SDK's Row: a primary key with its attribute columns. */
public class Row {

    private final PrimaryKey primaryKey;
    private final Column[] columns;

    public Row(PrimaryKey primaryKey, Column[] columns) {
        this.primaryKey = primaryKey;
        this.columns = columns;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public Column[] getColumns() {
        return columns.clone();
    }

    @Override
    public String toString() {
        return primaryKey + " " + Arrays.toString(columns);
    }
}
