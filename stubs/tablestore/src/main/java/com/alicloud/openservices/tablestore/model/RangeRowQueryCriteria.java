package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's RangeRowQueryCriteria: a range of primary keys to read. */
public class RangeRowQueryCriteria {

    private final String tableName;
    private PrimaryKey inclusiveStartPrimaryKey;
    private PrimaryKey exclusiveEndPrimaryKey;

    public RangeRowQueryCriteria(String tableName) {
        this.tableName = tableName;
    }

    public void setInclusiveStartPrimaryKey(PrimaryKey inclusiveStartPrimaryKey) {
        this.inclusiveStartPrimaryKey = inclusiveStartPrimaryKey;
    }

    public void setExclusiveEndPrimaryKey(PrimaryKey exclusiveEndPrimaryKey) {
        this.exclusiveEndPrimaryKey = exclusiveEndPrimaryKey;
    }

    /** Only the latest version of a column is kept here, so any count reads it. */
    public void setMaxVersions(int maxVersions) {}

    public String getTableName() {
        return tableName;
    }

    public PrimaryKey getInclusiveStartPrimaryKey() {
        return inclusiveStartPrimaryKey;
    }

    public PrimaryKey getExclusiveEndPrimaryKey() {
        return exclusiveEndPrimaryKey;
    }
}
