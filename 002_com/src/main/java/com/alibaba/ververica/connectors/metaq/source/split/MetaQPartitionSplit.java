/*
 * An immutable split for one queue, named by topic, broker and partition. It holds the offset
 * where reading starts and the store time at which it ends. Its id depends only on the queue.
 * Equality and hashing also include both limits, so two splits for the same queue with different
 * limits are distinct values.
 */
package com.alibaba.ververica.connectors.metaq.source.split;

import org.apache.flink.api.connector.source.SourceSplit;

import java.util.Objects;

/** One queue of a topic, read from an offset until messages stored at the stopping timestamp. */
public class MetaQPartitionSplit implements SourceSplit {

    private final String topic;
    private final String broker;
    private final int partition;
    private final long startingOffset;
    private final long stoppingTimestamp;

    public MetaQPartitionSplit(
            String topic, String broker, int partition, long startingOffset, long stoppingTimestamp) {
        this.topic = topic;
        this.broker = broker;
        this.partition = partition;
        this.startingOffset = startingOffset;
        this.stoppingTimestamp = stoppingTimestamp;
    }

    public String getTopic() {
        return topic;
    }

    public String getBroker() {
        return broker;
    }

    public int getPartition() {
        return partition;
    }

    public long getStartingOffset() {
        return startingOffset;
    }

    public long getStoppingTimestamp() {
        return stoppingTimestamp;
    }

    @Override
    public String splitId() {
        // For example, topic "T", broker "b1" and partition 3 give "T-b1-3".
        return topic + "-" + broker + "-" + partition;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MetaQPartitionSplit)) {
            return false;
        }
        MetaQPartitionSplit that = (MetaQPartitionSplit) o;
        // The same queue from a different starting offset is a different split, so a set can hold
        // both.
        return splitId().equals(that.splitId())
                && startingOffset == that.startingOffset
                && stoppingTimestamp == that.stoppingTimestamp;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Objects.hash(splitId(), startingOffset, stoppingTimestamp);
    }

    @Override
    public String toString() {
        // For example "T-b1-3@100"; the stopping timestamp is not shown.
        return splitId() + "@" + startingOffset;
    }
}
