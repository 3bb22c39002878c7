package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's RowChange: a write to one row. */
public abstract class RowChange {

    private final String tableName;
    private final PrimaryKey primaryKey;

    protected RowChange(String tableName, PrimaryKey primaryKey) {
        this.tableName = tableName;
        this.primaryKey = primaryKey;
    }

    public String getTableName() {
        return tableName;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }
}
