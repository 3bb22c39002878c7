package com.alicloud.openservices.tablestore.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the table store SDK's RowPutChange: writes a row, replacing what it held. */
public class RowPutChange extends RowChange {

    private final List<Column> columnsToPut = new ArrayList<>();

    public RowPutChange(String tableName, PrimaryKey primaryKey) {
        super(tableName, primaryKey);
    }

    public RowPutChange addColumn(String name, ColumnValue value) {
        columnsToPut.add(new Column(name, value));
        return this;
    }

    public List<Column> getColumnsToPut() {
        return columnsToPut;
    }
}
