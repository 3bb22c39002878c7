/*
 * Finds the topic's queues through a lazily created pull consumer and turns each into a split
 * whose starting offset is looked up from the start time or taken as given. Discovery runs on a
 * worker thread through the context; the result handler runs on the coordinator thread and updates
 * the three collections, so only that thread touches them. A new queue gets an owner from its rank
 * among all known queues, modulo the parallelism. Its split then waits in the pending map until
 * that reader has registered. Only splits actually handed out are recorded, and only those go into
 * checkpoints.
 */
package com.alibaba.ververica.connectors.metaq.source.enumerator;

import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.ververica.connectors.metaq.MetaQConnect;
import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplit;
import com.taobao.metaq.client.MetaPullConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.api.connector.source.SplitsAssignment;
import org.apache.flink.util.FlinkRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the queues of the topic at start, and again at each discovery interval when unbounded, and
 * hands each new queue to the reader that its place among the sorted queues names.
 */
public class MetaQSourceEnumerator implements SplitEnumerator<MetaQPartitionSplit, MetaQSourceEnumState> {

    private static final Logger LOG = LoggerFactory.getLogger(MetaQSourceEnumerator.class);

    private final String topic;
    private final String consumerGroup;
    private final String unitName;
    private final long stopInMs;
    private final long startTime;
    private final long startMessageOffset;
    private final long partitionDiscoveryIntervalMs;
    private final Properties mqProperties;
    private final Boundedness boundedness;
    private final SplitEnumeratorContext<MetaQPartitionSplit> context;

    private final Set<MetaQPartitionSplit> assignedSplits;
    /**
     * Queues ever seen, kept in MessageQueue's natural order, so that headSet gives a queue's rank
     * for choosing its reader.
     */
    private final TreeSet<MessageQueue> knownQueues = new TreeSet<>();
    /**
     * Splits per reader subtask index that are waiting for that reader to register.
     */
    private final Map<Integer, List<MetaQPartitionSplit>> pendingSplits = new HashMap<>();
    private boolean noMoreSplits;
    private MetaPullConsumer consumer;

    public MetaQSourceEnumerator(
            String topic,
            String consumerGroup,
            String unitName,
            long stopInMs,
            long startTime,
            long startMessageOffset,
            long partitionDiscoveryIntervalMs,
            Properties mqProperties,
            Boundedness boundedness,
            SplitEnumeratorContext<MetaQPartitionSplit> context,
            Set<MetaQPartitionSplit> assignedSplits) {
        this.topic = topic;
        this.consumerGroup = consumerGroup;
        this.unitName = unitName;
        this.stopInMs = stopInMs;
        this.startTime = startTime;
        this.startMessageOffset = startMessageOffset;
        this.partitionDiscoveryIntervalMs = partitionDiscoveryIntervalMs;
        this.mqProperties = mqProperties;
        this.boundedness = boundedness;
        this.context = context;
        // Copied so that later assignments do not change the caller's set.
        this.assignedSplits = new HashSet<>(assignedSplits);
        // Restored queues are seeded as known, so that rediscovery after a restore does not hand
        // them out a second time.
        assignedSplits.forEach(split -> knownQueues.add(queue(split)));
    }

    @Override
    public void start() {
        // Periodic discovery starts at once and repeats every interval, but only for an unbounded
        // source with a positive interval; otherwise discovery runs once.
        if (boundedness == Boundedness.CONTINUOUS_UNBOUNDED && partitionDiscoveryIntervalMs > 0) {
            context.callAsync(this::discoverSplits, this::addSplits, 0, partitionDiscoveryIntervalMs);
        } else {
            context.callAsync(this::discoverSplits, this::addSplits);
        }
    }

    private List<MetaQPartitionSplit> discoverSplits() throws Exception {
        if (consumer == null) {
            // Created on the first discovery and reused by later ones; close shuts it down.
            consumer = MetaQConnect.createConsumerInstance(topic, consumerGroup, mqProperties, unitName);
        }
        List<MetaQPartitionSplit> splits = new ArrayList<>();
        for (MessageQueue queue : consumer.fetchSubscribeMessageQueues(topic)) {
            // With a positive start time, the broker is asked for the offset of that time in each
            // queue; for example, a startTime of 0 gives every queue startMessageOffset instead.
            long offset = startTime > 0 ? consumer.searchOffset(queue, startTime) : startMessageOffset;
            splits.add(new MetaQPartitionSplit(topic, queue.getBrokerName(), queue.getQueueId(), offset, stopInMs));
        }
        return splits;
    }

    private void addSplits(List<MetaQPartitionSplit> splits, Throwable error) {
        if (error != null) {
            // Throwing from the handler fails the enumerator instead of skipping a failed
            // discovery.
            throw new FlinkRuntimeException("Failed to find the queues of " + topic, error);
        }
        List<MetaQPartitionSplit> newSplits = new ArrayList<>();
        for (MetaQPartitionSplit split : splits) {
            // add is false for a queue already known, so only queues new since the last discovery
            // become splits.
            if (knownQueues.add(queue(split))) {
                newSplits.add(split);
            }
        }
        for (MetaQPartitionSplit split : newSplits) {
            // Ranks are taken after the whole batch has been added. For example, with known queues
            // q0 < q1 < q2 < q3 and parallelism 2, q2 has two queues before it and goes to reader
            // 0, and q3 goes to reader 1.
            int owner = knownQueues.headSet(queue(split)).size() % context.currentParallelism();
            LOG.info("Queue {} goes to reader {}.", split, owner);
            pendingSplits.computeIfAbsent(owner, k -> new ArrayList<>()).add(split);
        }
        // A bounded source discovers once, so after its first batch it can tell readers that
        // nothing more will come.
        noMoreSplits = boundedness == Boundedness.BOUNDED;
        assignPendingSplits();
    }

    private static MessageQueue queue(MetaQPartitionSplit split) {
        return new MessageQueue(split.getTopic(), split.getBroker(), split.getPartition());
    }

    private void assignPendingSplits() {
        Map<Integer, List<MetaQPartitionSplit>> assignment = new HashMap<>();
        // Readers that have not registered yet keep their pending splits until addReader calls
        // this again.
        for (int reader : context.registeredReaders().keySet()) {
            List<MetaQPartitionSplit> splits = pendingSplits.remove(reader);
            if (splits != null) {
                assignment.put(reader, splits);
                // Splits are recorded only once they are handed out, which is what snapshots
                // report.
                assignedSplits.addAll(splits);
            }
        }
        if (!assignment.isEmpty()) {
            context.assignSplits(new SplitsAssignment<>(assignment));
        }
        if (noMoreSplits) {
            // noMoreSplits stays true, so a reader that registers later is also signalled through
            // addReader.
            context.registeredReaders().keySet().forEach(context::signalNoMoreSplits);
        }
    }

    @Override
    public void handleSplitRequest(int subtaskId, String requesterHostname) {}

    @Override
    public void addSplitsBack(List<MetaQPartitionSplit> splits, int subtaskId) {
        // Returned splits wait for the same subtask and are handed out again when it registers.
        assignedSplits.removeAll(splits);
        pendingSplits.computeIfAbsent(subtaskId, k -> new ArrayList<>()).addAll(splits);
    }

    @Override
    public void addReader(int subtaskId) {
        assignPendingSplits();
    }

    @Override
    public MetaQSourceEnumState snapshotState(long checkpointId) {
        // Copied so that later assignments do not alter the checkpointed state.
        return new MetaQSourceEnumState(new HashSet<>(assignedSplits));
    }

    @Override
    public void close() {
        // Null when discovery never ran.
        if (consumer != null) {
            consumer.shutdown();
        }
    }
}
