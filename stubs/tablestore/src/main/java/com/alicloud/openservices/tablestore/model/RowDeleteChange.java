package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's RowDeleteChange: deletes a row. */
public class RowDeleteChange extends RowChange {

    public RowDeleteChange(String tableName, PrimaryKey primaryKey) {
        super(tableName, primaryKey);
    }
}
