package com.alibaba.ververica.connectors.common.source;

import java.util.ArrayList;
import java.util.List;

/** Helpers for parallel sources. */
public class SourceUtils {

    /**
     * The partitions, out of 0 to partitionCount - 1, that a subtask reads. Each goes to exactly
     * one subtask, in turn from a subtask that the source's name chooses, so sources with other
     * names start elsewhere.
     */
    public static List<Integer> modAssign(
            String sourceName, int parallelism, int subtaskIdx, int partitionCount) {
        int start = (sourceName.hashCode() & Integer.MAX_VALUE) % parallelism;
        List<Integer> partitions = new ArrayList<>();
        for (int partition = 0; partition < partitionCount; partition++) {
            if ((start + partition) % parallelism == subtaskIdx) {
                partitions.add(partition);
            }
        }
        return partitions;
    }
}
