package com.alibaba.ververica.connectors.metaq.source.enumerator;

import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplit;

import java.util.Set;

/** The splits that the enumerator has handed to readers, which it must not hand out again. */
public class MetaQSourceEnumState {

    private final Set<MetaQPartitionSplit> assignedSplits;

    public MetaQSourceEnumState(Set<MetaQPartitionSplit> assignedSplits) {
        this.assignedSplits = assignedSplits;
    }

    public Set<MetaQPartitionSplit> getAssignedSplits() {
        return assignedSplits;
    }
}
