package com.alibaba.ververica.connectors.hologres.source.bulkread;

import org.apache.flink.core.io.InputSplit;

/** The input splits based on the holo table shards. */
public class HologresShardInputSplit implements InputSplit {

    private final int shardId;

    /**
     * The split number is stored as the shard id, so both are always the same value.
     */
    public HologresShardInputSplit(int splitNumber) {
        this.shardId = splitNumber;
    }

    @Override
    public int getSplitNumber() {
        return shardId;
    }
}
