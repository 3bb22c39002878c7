package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's RecordSequenceInfo: where a stream record stands. */
public class RecordSequenceInfo {

    private final int epoch;
    private final long timestamp;
    private final int rowIndex;

    public RecordSequenceInfo(int epoch, long timestamp, int rowIndex) {
        this.epoch = epoch;
        this.timestamp = timestamp;
        this.rowIndex = rowIndex;
    }

    public int getEpoch() {
        return epoch;
    }

    /** When the change was made, in microseconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
