package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's PrimaryKeyType: the types a primary key column can have. */
public enum PrimaryKeyType {
    INTEGER,
    STRING,
    BINARY
}
