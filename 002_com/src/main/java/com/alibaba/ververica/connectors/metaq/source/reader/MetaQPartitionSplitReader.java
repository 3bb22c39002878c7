/*
 * handleSplitsChanges creates the consumer on the first addition and registers each split's
 * progress under its split id. Each fetch pulls every registered queue once, up to 32 messages
 * from its current offset, advances the offset and drops splits that have finished. When a whole
 * round yields no message, fetch sleeps on a lock for up to 100 ms. wakeUp, called from another
 * thread, ends that sleep or, if it comes early, cancels the next one through a shared flag.
 */
package com.alibaba.ververica.connectors.metaq.source.reader;

import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.ververica.connectors.metaq.MetaQConnect;
import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplit;
import com.taobao.metaq.client.MetaPullConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.flink.connector.base.source.reader.RecordsBySplits;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsAddition;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsChange;
import org.apache.flink.util.Collector;

/**
 * Pulls the queues of the assigned splits in turn, without waiting at the broker, so that a
 * wake-up or close is seen at once. Messages stored before the start time are skipped (the offset
 * found for that time can be an earlier message's). A split ends at its first message stored at or
 * after its stopping timestamp, or when its queue has nothing more and that time has passed.
 */
public class MetaQPartitionSplitReader implements SplitReader<MessageExt, MetaQPartitionSplit> {

    /**
     * Upper bound on messages taken from one queue in one fetch.
     */
    private static final int MAX_MESSAGES_PER_PULL = 32;
    /**
     * Longest pause after a round without messages, so idle queues are not polled in a tight loop.
     */
    private static final long IDLE_WAIT_MS = 100L;

    private final String topic;
    private final String consumerGroup;
    private final String unitName;
    private final String tag;
    private final long startTime;
    private final Properties mqProperties;
    private final int subtaskIndex;
    /**
     * Kept in insertion order, so queues are pulled in the order their splits arrived.
     */
    private final Map<String, SplitProgress> splits = new LinkedHashMap<>();
    private final Object wakeUpLock = new Object();
    /**
     * Set by wakeUp; a wake-up that arrives while fetch is not waiting makes the next wait be
     * skipped.
     */
    private boolean wokenUp;
    private MetaPullConsumer consumer;

    public MetaQPartitionSplitReader(
            String topic,
            String consumerGroup,
            String unitName,
            String tag,
            long startTime,
            Properties mqProperties,
            int subtaskIndex) {
        this.topic = topic;
        this.consumerGroup = consumerGroup;
        this.unitName = unitName;
        this.tag = tag;
        this.startTime = startTime;
        this.mqProperties = mqProperties;
        this.subtaskIndex = subtaskIndex;
    }

    @Override
    public RecordsWithSplitIds<MessageExt> fetch() throws IOException {
        RecordsBySplits.Builder<MessageExt> records = new RecordsBySplits.Builder<>();
        boolean fetched = false;
        // Iterates over a copy because finished splits are removed from the map inside the loop.
        for (Map.Entry<String, SplitProgress> entry : new ArrayList<>(splits.entrySet())) {
            SplitProgress split = entry.getValue();
            PullResult result;
            try {
                // A null tag reads all tags through the "*" expression.
                result = consumer.pull(split.queue, tag == null ? "*" : tag, split.offset, MAX_MESSAGES_PER_PULL);
            } catch (Exception e) {
                throw new IOException("Failed to pull messages from " + split.queue, e);
            }
            // An empty queue ends the split only once the stopping time has passed; for example,
            // with a stop of 1000 and now 1200 it finishes, but at 900 it keeps being polled.
            boolean finished =
                    result.getPullStatus() == PullStatus.NO_NEW_MSG
                            && System.currentTimeMillis() >= split.stoppingTimestamp;
            if (result.getPullStatus() == PullStatus.FOUND) {
                for (MessageExt message : result.getMsgFoundList()) {
                    // The first message at or after the stop is not emitted, and the rest of the
                    // batch is dropped with it.
                    if (message.getStoreTimestamp() >= split.stoppingTimestamp) {
                        finished = true;
                        break;
                    }
                    // Messages stored before startTime are skipped, yet still count as fetched, so
                    // skipping does not cause the idle wait.
                    if (message.getStoreTimestamp() >= startTime) {
                        records.add(entry.getKey(), message);
                    }
                    fetched = true;
                }
            }
            // The offset moves to the broker's next begin offset whatever the pull status.
            split.offset = result.getNextBeginOffset();
            if (finished) {
                records.addFinishedSplit(entry.getKey());
                splits.remove(entry.getKey());
            }
        }
        // The wait happens only when no queue returned a message in this round.
        if (!fetched) {
            synchronized (wakeUpLock) {
                if (!wokenUp) {
                    try {
                        wakeUpLock.wait(IDLE_WAIT_MS);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so that the caller still sees the
                        // interrupt.
                        Thread.currentThread().interrupt();
                    }
                }
                // Cleared after every wait or skip, so one wake-up cancels at most one wait.
                wokenUp = false;
            }
        }
        return records.build();
    }

    @Override
    public void handleSplitsChanges(SplitsChange<MetaQPartitionSplit> splitsChange) {
        // Only additions are handled; any other kind of change fails.
        if (!(splitsChange instanceof SplitsAddition)) {
            throw new UnsupportedOperationException("Unsupported splits change: " + splitsChange);
        }
        // A fetch with no splits never touches the consumer, so creating it here with the first
        // split is enough.
        if (consumer == null) {
            try {
                consumer =
                        MetaQConnect.createConsumerInstance(
                                topic, consumerGroup, mqProperties, unitName, subtaskIndex);
            } catch (MQClientException e) {
                throw new RuntimeException("Failed to start the MetaQ consumer.", e);
            }
        }
        for (MetaQPartitionSplit split : splitsChange.splits()) {
            // A split id that is already present gets fresh progress from the new split's starting
            // offset.
            splits.put(split.splitId(), new SplitProgress(split));
        }
    }

    @Override
    public void wakeUp() {
        synchronized (wakeUpLock) {
            wokenUp = true;
            // Ends a wait that is already running; the flag covers one that has not started yet.
            wakeUpLock.notifyAll();
        }
    }

    @Override
    public void close() {
        MetaQConnect.shutdownConsumer(consumer);
    }

    /**
     * Mutable read position of one split; only offset changes after construction.
     */
    private static class SplitProgress {
        private final MessageQueue queue;
        private final long stoppingTimestamp;
        private long offset;

        private SplitProgress(MetaQPartitionSplit split) {
            // Built from the same three fields that the enumerator uses for its queues.
            this.queue = new MessageQueue(split.getTopic(), split.getBroker(), split.getPartition());
            this.stoppingTimestamp = split.getStoppingTimestamp();
            this.offset = split.getStartingOffset();
        }
    }

    /** Keeps what it collects until reset. */
    public static class SimpleCollector<T> implements Collector<T> {

        private final List<T> records = new ArrayList<>();

        @Override
        public void collect(T record) {
            records.add(record);
        }

        public List<T> getRecords() {
            // The live list, emptied by reset; callers that keep records must copy them first.
            return records;
        }

        public void reset() {
            records.clear();
        }

        @Override
        public void close() {}
    }
}
