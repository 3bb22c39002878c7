package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's DescribeTableRequest. */
public class DescribeTableRequest {

    private final String tableName;

    public DescribeTableRequest(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
