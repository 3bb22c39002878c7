package com.alicloud.openservices.tablestore.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the table store SDK's PrimaryKey: the ordered primary key columns of a row. Keys
 * are equal by value and order column by column.
 */
public class PrimaryKey implements Comparable<PrimaryKey>, Serializable {

    private static final long serialVersionUID = 1L;

    private final PrimaryKeyColumn[] columns;

    public PrimaryKey(List<PrimaryKeyColumn> columns) {
        this.columns = columns.toArray(new PrimaryKeyColumn[0]);
    }

    public PrimaryKeyColumn[] getPrimaryKeyColumns() {
        return columns.clone();
    }

    /** The column of that name, or null. */
    public PrimaryKeyColumn getPrimaryKeyColumn(String name) {
        for (PrimaryKeyColumn column : columns) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    @Override
    public int compareTo(PrimaryKey other) {
        for (int i = 0; i < Math.min(columns.length, other.columns.length); i++) {
            int c = columns[i].getValue().compareTo(other.columns[i].getValue());
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(columns.length, other.columns.length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrimaryKey && Arrays.equals(columns, ((PrimaryKey) o).columns);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(columns);
    }

    @Override
    public String toString() {
        return Arrays.toString(columns);
    }
}
