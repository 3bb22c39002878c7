package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's PrimaryKeySchema: a primary key column of a table. */
public class PrimaryKeySchema {

    private final String name;
    private final PrimaryKeyType type;

    public PrimaryKeySchema(String name, PrimaryKeyType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public PrimaryKeyType getType() {
        return type;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
