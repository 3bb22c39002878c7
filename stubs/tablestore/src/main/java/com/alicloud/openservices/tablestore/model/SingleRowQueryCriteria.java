package com.alicloud.openservices.tablestore.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the table store SDK's SingleRowQueryCriteria: which row and columns to read. */
public class SingleRowQueryCriteria {

    private final String tableName;
    private final PrimaryKey primaryKey;
    private final List<String> columnsToGet = new ArrayList<>();

    public SingleRowQueryCriteria(String tableName, PrimaryKey primaryKey) {
        this.tableName = tableName;
        this.primaryKey = primaryKey;
    }

    /** Only the latest version of a column is kept here, so any count reads it. */
    public void setMaxVersions(int maxVersions) {}

    public void addColumnsToGet(String[] columnNames) {
        columnsToGet.addAll(Arrays.asList(columnNames));
    }

    public String getTableName() {
        return tableName;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    /** The columns to read; none means all. */
    public List<String> getColumnsToGet() {
        return columnsToGet;
    }
}
