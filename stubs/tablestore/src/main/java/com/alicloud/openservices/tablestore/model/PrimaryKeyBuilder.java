package com.alicloud.openservices.tablestore.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the table store SDK's PrimaryKeyBuilder. */
public class PrimaryKeyBuilder {

    private final List<PrimaryKeyColumn> columns = new ArrayList<>();

    public static PrimaryKeyBuilder createPrimaryKeyBuilder() {
        return new PrimaryKeyBuilder();
    }

    public PrimaryKeyBuilder addPrimaryKeyColumn(String name, PrimaryKeyValue value) {
        columns.add(new PrimaryKeyColumn(name, value));
        return this;
    }

    public PrimaryKey build() {
        return new PrimaryKey(columns);
    }
}
