package com.alicloud.openservices.tablestore.model;

import java.util.List;

/** Stand-in for the table store SDK's GetRangeResponse: one page of a range. */
public class GetRangeResponse {

    private final List<Row> rows;
    private final PrimaryKey nextStartPrimaryKey;

    public GetRangeResponse(List<Row> rows, PrimaryKey nextStartPrimaryKey) {
        this.rows = rows;
        this.nextStartPrimaryKey = nextStartPrimaryKey;
    }

    public List<Row> getRows() {
        return rows;
    }

    /** Where the next page starts, or null when the range has been read. */
    public PrimaryKey getNextStartPrimaryKey() {
        return nextStartPrimaryKey;
    }
}
