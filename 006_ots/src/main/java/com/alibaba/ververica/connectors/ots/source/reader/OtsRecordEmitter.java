package com.alibaba.ververica.connectors.ots.source.reader;

import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplitState;

import org.apache.flink.api.connector.source.SourceOutput;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.connector.base.source.reader.RecordEmitter;

public class OtsRecordEmitter<T>
        implements
        RecordEmitter<Tuple3<T, String, Long>, T, OtsInputSplitState> {

    @Override
    public void emitRecord(
            Tuple3<T, String, Long> element,
            SourceOutput<T> sourceOutput,
            OtsInputSplitState splitState) throws Exception {
        // The token is written to split state after the record is handed out, so a snapshot stores
        // the token of the response this record came from, or its next token after its last
        // record.
        sourceOutput.collect(element.f0, element.f2);
        splitState.setOffset(element.f1);
    }
}
