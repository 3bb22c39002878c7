package com.alicloud.openservices.tablestore.model;

import java.util.List;

/** Stand-in for the table store SDK's StreamRecord: one change of a row, as a tunnel reads it. */
public class StreamRecord {

    /** The kind of change. */
    public enum RecordType {
        PUT,
        UPDATE,
        DELETE
    }

    private final RecordType recordType;
    private final PrimaryKey primaryKey;
    private final List<RecordColumn> columns;
    private final RecordSequenceInfo sequenceInfo;

    public StreamRecord(
            RecordType recordType,
            PrimaryKey primaryKey,
            List<RecordColumn> columns,
            RecordSequenceInfo sequenceInfo) {
        this.recordType = recordType;
        this.primaryKey = primaryKey;
        this.columns = columns;
        this.sequenceInfo = sequenceInfo;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public List<RecordColumn> getColumns() {
        return columns;
    }

    public RecordSequenceInfo getSequenceInfo() {
        return sequenceInfo;
    }
}
