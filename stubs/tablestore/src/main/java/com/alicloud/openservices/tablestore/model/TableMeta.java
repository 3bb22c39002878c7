package com.alicloud.openservices.tablestore.model;

import java.util.List;

/** Stand-in for the table store SDK's TableMeta: the primary key of a table. */
public class TableMeta {

    private final List<PrimaryKeySchema> primaryKeyList;

    public TableMeta(List<PrimaryKeySchema> primaryKeyList) {
        this.primaryKeyList = primaryKeyList;
    }

    public List<PrimaryKeySchema> getPrimaryKeyList() {
        return primaryKeyList;
    }
}
