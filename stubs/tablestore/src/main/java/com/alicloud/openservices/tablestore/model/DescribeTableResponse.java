package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's DescribeTableResponse. */
public class DescribeTableResponse {

    private final TableMeta tableMeta;

    public DescribeTableResponse(TableMeta tableMeta) {
        this.tableMeta = tableMeta;
    }

    public TableMeta getTableMeta() {
        return tableMeta;
    }
}
