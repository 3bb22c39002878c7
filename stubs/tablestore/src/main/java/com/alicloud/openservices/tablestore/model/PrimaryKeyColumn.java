package com.alicloud.openservices.tablestore.model;

import java.io.Serializable;
import java.util.Objects;

/** Stand-in for the table store SDK's PrimaryKeyColumn: a named primary key value. */
public class PrimaryKeyColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final PrimaryKeyValue value;

    /**
     * This stub accepts a null or empty name and a null value unchecked, unlike the SDK, which
     * rejects them.
     */
    public PrimaryKeyColumn(String name, PrimaryKeyValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public PrimaryKeyValue getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrimaryKeyColumn
                && name.equals(((PrimaryKeyColumn) o).name)
                && value.equals(((PrimaryKeyColumn) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + ":" + value;
    }
}
