package com.alicloud.openservices.tablestore.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the table store SDK's RowUpdateChange: sets and deletes columns of a row, which is
 * created when missing.
 */
public class RowUpdateChange extends RowChange {

    private final Map<String, ColumnValue> columnChanges = new LinkedHashMap<>();

    public RowUpdateChange(String tableName, PrimaryKey primaryKey) {
        super(tableName, primaryKey);
    }

    public RowUpdateChange put(String name, ColumnValue value) {
        columnChanges.put(name, value);
        return this;
    }

    /** Deletes every version of the column. */
    public RowUpdateChange deleteColumns(String name) {
        columnChanges.put(name, null);
        return this;
    }

    /** The last change of each column: its new value, or null to delete it. */
    public Map<String, ColumnValue> getColumnChanges() {
        return columnChanges;
    }
}
