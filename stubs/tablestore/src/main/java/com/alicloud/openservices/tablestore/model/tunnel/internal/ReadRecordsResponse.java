package com.alicloud.openservices.tablestore.model.tunnel.internal;

import com.alicloud.openservices.tablestore.model.StreamRecord;

import java.util.List;

/** Stand-in for the table store SDK's ReadRecordsResponse: records and where to read on. */
public class ReadRecordsResponse {

    private final List<StreamRecord> records;
    private String nextToken;

    public ReadRecordsResponse(List<StreamRecord> records, String nextToken) {
        this.records = records;
        this.nextToken = nextToken;
    }

    public List<StreamRecord> getRecords() {
        return records;
    }

    /** The token to read on from, or null when the channel has ended. */
    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }
}
