package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's GetRowResponse. */
public class GetRowResponse {

    private final Row row;

    public GetRowResponse(Row row) {
        this.row = row;
    }

    /** The row, or null when the table has none under the key. */
    public Row getRow() {
        return row;
    }
}
