package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's RecordColumn: a column of a stream record. */
public class RecordColumn {

    /** How the change touched the column. */
    public enum ColumnType {
        PUT,
        DELETE_ONE_VERSION,
        DELETE_ALL_VERSION
    }

    private final Column column;
    private final ColumnType columnType;

    public RecordColumn(Column column, ColumnType columnType) {
        this.column = column;
        this.columnType = columnType;
    }

    public Column getColumn() {
        return column;
    }

    public ColumnType getColumnType() {
        return columnType;
    }
}
