package com.alibaba.ververica.connectors.metaq.source.split;

/** A split being read, with the offset to read next. */
public class MetaQPartitionSplitState extends MetaQPartitionSplit {

    private long currentOffset;

    public MetaQPartitionSplitState(MetaQPartitionSplit split) {
        super(
                split.getTopic(),
                split.getBroker(),
                split.getPartition(),
                split.getStartingOffset(),
                split.getStoppingTimestamp());
        this.currentOffset = split.getStartingOffset();
    }

    public void setCurrentOffset(long currentOffset) {
        this.currentOffset = currentOffset;
    }

    /** The split that continues at the current offset. */
    public MetaQPartitionSplit toMetaQPartitionSplit() {
        return new MetaQPartitionSplit(
                getTopic(), getBroker(), getPartition(), currentOffset, getStoppingTimestamp());
    }
}
