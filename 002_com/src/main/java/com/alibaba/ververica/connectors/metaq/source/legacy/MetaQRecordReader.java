/*
 * Pulls batches of messages from one MetaQ queue for a legacy Flink source and keeps only those
 * stored within [startTime, stopInMs). open resolves the split to a live MessageQueue and a start
 * offset. Each next() then pulls from nextBeginOffset until a FOUND result, filters the batch into
 * lastSuccessfulMsg for getMessage, and moves the watermark to the oldest kept timestamp.
 * nextBeginOffset is the shared cursor: next() advances it from each pull result, seek() rewinds
 * it and getProgress() reports it. The base class's partition-count listener is started at the end
 * of open and destroyed in close, and next() throws once the base class reports a queue count
 * change.
 */
package com.alibaba.ververica.connectors.metaq.source.legacy;

import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.source.reader.AbstractPartitionNumsListener;
import com.alibaba.ververica.connectors.common.source.reader.Interruptible;
import com.alibaba.ververica.connectors.common.source.reader.RecordReader;
import com.alibaba.ververica.connectors.metaq.MetaQConnect;
import com.taobao.metaq.client.MetaPullConsumer;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaQRecordReader extends AbstractPartitionNumsListener
    implements RecordReader<List<MessageExt>, Long>, Interruptible {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(MetaQRecordReader.class);

    /**
     * Default batch size for each pull; setMaxMessageNumberPerBlock overrides it, and the value
     * goes straight to pullBlockIfNotFound.
     */
    private static final int MAX_MESSAGE_NUMBER_PER_BLOCK = 64;
    /**
     * Number of empty pulls a single next() call makes back to back before it sleeps
     * retryIntervalMs.
     */
    private static final int CONTINUOUS_NULL_WAIT_THRESHOLD = 10;
    /**
     * Five minutes: next() commits and persists the consumer offset at most this often.
     */
    private static final int UPDATE_CONSUMER_OFFSET_MAX_INTERVAL_MS = 60 * 1000 * 5;
    /**
     * Base back-off unit: attempt n sleeps n times this plus random jitter, both in
     * startNewConsumer and in next()'s error path.
     */
    private final static int RECONNECT_BASE_INTERVAL_MS = 15 * 1000;

    private final String topic;
    private final String consumerGroup;
    private final String unitName;
    private final String tag;
    /**
     * Queue count at construction; getPartitionsNums compares fresh fetches with it and falls back
     * to it.
     */
    private final int initPartitionCount;
    private int maxMessageNumberPerBlock = MAX_MESSAGE_NUMBER_PER_BLOCK;

    private final long stopInMs;
    private final long retryIntervalMs;
    /**
     * Fixed at Long.MAX_VALUE, so the end-offset check in next() only stops reading if a pull's
     * next offset reaches that value.
     */
    private final long endMessageOffset = Long.MAX_VALUE;

    /**
     * Offset from the constructor, replaced in open by a time lookup when startTime > 0; only
     * values above -1 seed nextBeginOffset.
     */
    private long startMessageOffset;
    /**
     * Request offset of the latest pull; when next() commits it, this is the offset the returned
     * batch began at.
     */
    private long lastSuccessfulOffset = 0;
    private long nextBeginOffset = 0;

    /**
     * -1 means no lower bound: every store timestamp passes the >= startTime tests in next(), and
     * open skips the time lookup.
     */
    private long startTime = -1;
    private long dataFetchedDelay = 0L;
    /**
     * Starting at 0 makes the first successful next() commit offsets at once, since the elapsed
     * time is then the whole clock value.
     */
    private long lastUpdateConsumeOffsetTimeStamp = 0L;
    /**
     * Consecutive fetches whose queue count differed from initPartitionCount; any matching fetch
     * resets it.
     */
    private long lastFetchTopicQueueSuccessCount = 0L;
    /**
     * Oldest kept store timestamp of the latest batch, Long.MIN_VALUE until one arrives; volatile,
     * so a read from another thread sees the latest write.
     */
    private volatile long lastSuccessMessageTimestamp = Long.MIN_VALUE;
    /**
     * next() checks this only between pulls, so a pull or sleep already under way finishes first.
     */
    private volatile boolean interrupted = false;
    /** Set when a batch held a message at or past stopInMs: the next call to next() returns false. */
    private boolean reachedStop = false;
    private final Properties mqProperties;

    private MetaQInputSplit currentSplit;
    private MessageQueue currentQueue;
    /**
     * Batch handed out by getMessage; next() resets it to null at its start.
     */
    private volatile List<MessageExt> lastSuccessfulMsg;
    /**
     * The constructor's set only supplies initPartitionCount; open replaces it with the queues
     * fetched from the broker.
     */
    private Set<MessageQueue> queueSet;
    private MetaPullConsumer consumer;

    public MetaQRecordReader(
            String topic,
            Set<MessageQueue> queueSet,
            String consumerGroup,
            String unitName,
            String tag,
            long stopInMs,
            long retryIntervalMs,
            long startMessageOffset,
            Properties mqProperties) {
        this.topic = topic;
        this.queueSet = queueSet;
        // queueSet must be non-null here; its size is the baseline for detecting queue count
        // changes.
        this.initPartitionCount = queueSet.size();
        this.consumerGroup = consumerGroup;
        this.unitName = unitName;
        this.tag = tag;
        this.stopInMs = stopInMs;
        this.retryIntervalMs = retryIntervalMs;
        this.startMessageOffset = startMessageOffset;
        this.mqProperties = mqProperties;

        // Gives the base listener the same baseline.
        setInitPartitionCount(initPartitionCount);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setMaxMessageNumberPerBlock(int maxMessageNumberPerBlock) {
        this.maxMessageNumberPerBlock = maxMessageNumberPerBlock;
    }

    @Override
    public void interrupt() {
        this.interrupted = true;
    }

    @Override
    public long getWatermark() {
        return lastSuccessMessageTimestamp;
    }

    @Override
    public void open(InputSplit split, RuntimeContext context) throws IOException {
        // Any other InputSplit type throws ClassCastException here.
        MetaQInputSplit metaqInputSplit = (MetaQInputSplit) split;

        context.getNumberOfParallelSubtasks();
        logger.info(String.format(
                "[MetaQRecordReader] Open subscriber[%s] consumer-group[%s]-%d tag:%s offset[%d,%d) -> inputSplit [%s].",
                topic,
                consumerGroup,
                metaqInputSplit.getSplitNumber(),
                tag,
                startMessageOffset,
                endMessageOffset,
                metaqInputSplit));

        // Set before startNewConsumer, which reads the split number from it.
        this.currentSplit = metaqInputSplit;

        startNewConsumer();

        int retryTimes = 0;
        // Up to 10 attempts, retrying only MQClientException: failure n waits n seconds (1 s after
        // the first, 9 s after the ninth), and the tenth failure throws.
        while (retryTimes++ < 10) {
            try {
                queueSet = consumer.fetchSubscribeMessageQueues(topic);
                if (null != queueSet) {
                    for (MessageQueue messageQueue : queueSet) {

                        // A queue matches only when topic, broker name and queue id all agree.
                        if (metaqInputSplit.getTopic().equals(messageQueue.getTopic())
                                && metaqInputSplit.getBrokerName().equals(messageQueue.getBrokerName())
                                && metaqInputSplit.getQueueId() == messageQueue.getQueueId()) {
                            currentQueue = messageQueue;
                            break;
                        }
                    }

                    // With no matching queue this throws NullPointerException, which the retry
                    // catch below does not cover.
                    Preconditions.checkNotNull(currentQueue, "[MetaQRecordReader] Current queue can't be null.");
                } else {
                    ErrorUtils.throwException(ConnectorErrors.INST.sourceGetPartitionError(topic));
                }

                if (startTime > 0) {
                    // A positive startTime overrides the constructor offset with the broker's
                    // offset for that time.
                    startMessageOffset = consumer.searchOffset(currentQueue, startTime);
                    logger.info(String.format(
                            "[MetaQRecordReader] Subscriber[%s] consumer-group[%s]-%d tag:%s offset[%d,%d) uses startTime[%d] to find the start message offset currentQueue[%s].",
                            topic,
                            consumerGroup,
                            split.getSplitNumber(),
                            tag,
                            startMessageOffset,
                            endMessageOffset,
                            startTime,
                            currentQueue.toString()));
                }

                break;
            } catch (MQClientException e) {
                logger.error("[MetaQRecordReader] Exception occurs in MetaQRecordReader#open method.", e);
                if (retryTimes == 10) {
                    ErrorUtils.throwException(ConnectorErrors.INST.mqStartConsumerError(e.getMessage()), e);
                }

                try {
                    Thread.sleep(1 * 1000 * retryTimes);
                } catch (InterruptedException interruptedException) {
                    throw new IOException("[MetaQRecordReader] Interrupted exception.", interruptedException);
                }
            }
        }

        // With an offset of -1 or lower, nextBeginOffset keeps its current value, which is 0
        // unless seek ran first.
        if (startMessageOffset > -1) {
            nextBeginOffset = startMessageOffset;
        }

        // Started only once consumer exists, because getPartitionsNums dereferences it.
        initPartitionNumsListener();
    }

    /**
     * Creates the pull consumer in up to 5 attempts: failure n sleeps 15 s times n plus 0 to 5 s
     * of jitter (30 to 35 s after the second), and the fifth failure throws without sleeping.
     */
    void startNewConsumer() {
        int retryTimes = 0;
        // 重试5次还没启动成功，就只能无情的抛出异常了
        while (retryTimes++ < 5) {
            try {
                consumer = MetaQConnect.createConsumerInstance(topic, consumerGroup, mqProperties, unitName,
                        currentSplit.getSplitNumber());
                break;
            } catch (MQClientException e) {
                logger.error("[MetaQRecordReader] Exception occurs in MetaQRecordReader#startNewConsumer method.", e);
                MetaQConnect.shutdownConsumer(consumer);
                logger.error("[MetaQRecordReader] Failed to restart consumer after " + retryTimes + " attempts.", e);

                if (retryTimes == 5) {
                    ErrorUtils.throwException(ConnectorErrors.INST.mqStartConsumerError(e.getMessage()), e);
                }

                try {
                    Thread.sleep((RECONNECT_BASE_INTERVAL_MS * retryTimes) +
                            ThreadLocalRandom.current().nextInt(RECONNECT_BASE_INTERVAL_MS / 3));
                } catch (InterruptedException interruptedException) {
                    // An interrupt during back-off escapes as an unchecked exception, since the
                    // method declares none.
                    throw new RuntimeException(interruptedException);
                }
            }
        }
    }

    @Override
    public int getPartitionsNums() {
        try {
            // 连续超过三次获取到的队列数与初始值不同时，才返回新的队列数
            Set<MessageQueue> messageQueues = consumer.fetchSubscribeMessageQueues(topic);
            if (messageQueues.size() != initPartitionCount) {
                lastFetchTopicQueueSuccessCount++;
            } else {
                // Any fetch that matches the baseline restarts the streak.
                lastFetchTopicQueueSuccessCount = 0;
            }

            // The streak must exceed 3: with a baseline of 8 and every fetch returning 10, calls
            // return 8, 8, 8, then 10 on the fourth.
            if (lastFetchTopicQueueSuccessCount > 3) {
                return messageQueues.size();
            }
        } catch (Throwable e) {
            // A failed fetch leaves the streak unchanged, and the method returns the baseline.
            logger.error("[MetaQRecordReader] Exception occurs in MetaQRecordReader#getPartitionsNums method.", e);
        }

        return initPartitionCount;
    }

    @Override
    public String getReaderName() {
        // Includes the toString of mqProperties; next() puts this name in its partition-change
        // error.
        return "MetaQRecordReader" + topic + "-" + unitName + "-" + consumerGroup + "-" + mqProperties;
    }

    /**
     * Loops until a FOUND pull. Returns true even when filtering leaves the batch empty. Returns
     * false on interrupt, when the oldest message in the window is at or past stopInMs, or after a
     * batch that held such a message and earlier ones was handed on.
     */
    @Override
    public boolean next() throws InterruptedException {

        // Cleared first, so getMessage never hands out an older batch after this call stops or
        // fails.
        lastSuccessfulMsg = null;
        if (reachedStop) {
            logger.info("[MetaQRecordReader] Reached stop timestamp({}), finish this consumer.", stopInMs);
            return false;
        }
        // Local, so each call starts its empty-pull streak from zero.
        int nullCount = 0;
        long offset = -1L;
        PullResult validPullResult = null;
        int retryTimes = 0;
        // Only a FOUND status ends this loop; any other status pulls again from the cursor that
        // result left behind.
        while (validPullResult == null) {
            try {
                // Checked before every pull, so a reported change ends reading with an unchecked
                // exception rather than a false return.
                if (isPartitionChanged()) {
                    logger.error(
                            String.format(
                                    "[MetaQRecordReader] Partition number of the topic[%s] has changed, pls adjust source parallelism configuration and then do restart.",
                                    topic
                            )
                    );
                    throw new RuntimeException(ConnectorErrors.INST.sourcePartitionChangeFailOverRecoryError(
                            getReaderName(), String.valueOf(initPartitionCount),
                            String.valueOf(getPartitionsNums())
                    ));
                }

                if (interrupted) {
                    logger.info("[MetaQRecordReader] Received interrupt command, finish this consumer.");
                    return false;
                }

                if (nextBeginOffset < endMessageOffset) {
                    offset = nextBeginOffset;
                } else {
                    logger.info(String.format("[MetaQRecordReader] Reached endMessageOffset:%d, finish this consumer.",
                            endMessageOffset));
                    return false;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("[MetaQRecordReader] Broker:%s Queue:%d request-offset:%d.",
                            currentQueue.getBrokerName(), currentQueue.getQueueId(), offset));
                }

                // 批量拉取消息
                PullResult pullResult = consumer.pullBlockIfNotFound(currentQueue, tag, offset,
                        maxMessageNumberPerBlock);

                assert null != pullResult;

                // Recorded before the status is known; since only FOUND leaves the loop, the
                // commit below sees the offset the returned batch started at.
                lastSuccessfulOffset = offset;
                // Advanced for every status, including empty results.
                nextBeginOffset = pullResult.getNextBeginOffset();

                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("[MetaQRecordReader] Broker:%s Queue:%d pull result status:%s\t " +
                                    "nextOffset:" + "%d.",
                            currentQueue.getBrokerName(),
                            currentQueue.getQueueId(),
                            pullResult.getPullStatus().toString(),
                            nextBeginOffset));
                }

                switch (pullResult.getPullStatus()) {
                    case FOUND:
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("[MetaQRecordReader] Broker:%s Queue:%d received:%d.",
                                    currentQueue.getBrokerName(),
                                    currentQueue.getQueueId(),
                                    pullResult.getMsgFoundList().size()));
                        }

                        validPullResult = pullResult;
                        break;
                    case NO_MATCHED_MSG:
                    case NO_NEW_MSG:
                        // Post-increment: empty pulls 1 to 11 go straight on, and the 12th in a
                        // row sleeps retryIntervalMs and restarts the count.
                        if (nullCount++ > CONTINUOUS_NULL_WAIT_THRESHOLD) {
                            try {
                                Thread.sleep(retryIntervalMs);
                            } catch (InterruptedException e) {
                                logger.warn(
                                        "[MetaQRecordReader] Encounter exception during sleep when there's no new " +
                                                "message.", e);
                                throw e;
                            }

                            nullCount = 0;
                        }
                    // The empty statuses fall through to here, and statuses not listed simply pull
                    // again.
                    default:
                        break;
                }
            } catch (MQClientException | RemotingException | MQBrokerException e) {
                logger.warn(
                        "[MetaQRecordReader] Encounter exception when read block from metaQ, will retry after a " +
                                "while.", e);
                // Counts failures within this call only: failure n sleeps 15 s times n plus 0 to
                // 15 s of jitter (45 to 60 s after the third), and the tenth throws after its
                // sleep.
                retryTimes++;
                Thread.sleep(
                        (RECONNECT_BASE_INTERVAL_MS * retryTimes) + ThreadLocalRandom.current().nextInt(RECONNECT_BASE_INTERVAL_MS));

                if (retryTimes >= 10) {
                    ErrorUtils.throwException(ConnectorErrors.INST.mqConnectError(), e);
                }

                // Goes back to the offset whose pull failed, so it is pulled again; a batch that
                // an earlier call already returned is not read twice.
                if (offset > 0) {
                    seek(offset);
                }
                continue;
            }
        }

        // Commits at most once every five minutes; the timestamp is taken before the update, so a
        // failed commit also waits five minutes before the next try.
        if (System.currentTimeMillis() - lastUpdateConsumeOffsetTimeStamp >= UPDATE_CONSUMER_OFFSET_MAX_INTERVAL_MS) {
            try {
                logger.info("[MetaQRecordReader] currentQueue[{}],lastSuccessMessageTimestamp:[{}],lastSuccessOffset" +
                                ":[{}.",
                        currentQueue.toString(), lastSuccessMessageTimestamp, lastSuccessfulOffset);
                lastUpdateConsumeOffsetTimeStamp = System.currentTimeMillis();
                // Commits the offset the returned batch started at, not nextBeginOffset.
                consumer.updateConsumeOffset(currentQueue, lastSuccessfulOffset);
                consumer.getOffsetStore().persist(currentQueue);
            } catch (Exception e) {
                logger.warn("[MetaQRecordReader] Exception when updating consumer offset, just ignore it.", e);
            }
        }


        long oldestTimestamp = Long.MAX_VALUE;
        List<MessageExt> currentMsg = validPullResult.getMsgFoundList();
        lastSuccessfulMsg = new LinkedList<>();
        for (MessageExt msg : currentMsg) {
            // Host fields are dropped from every pulled message, whether it is kept or not.
            msg.setBornHost(null);
            msg.setStoreHost(null);

            long storeTimestamp = msg.getStoreTimestamp();
            // Messages stored before startTime are left out of the watermark as well as the
            // output.
            if (storeTimestamp < oldestTimestamp && storeTimestamp >= startTime) {
                oldestTimestamp = storeTimestamp;
            }

            // The kept window is [startTime, stopInMs): with startTime 100 and stopInMs 500,
            // timestamps 90, 200 and 600 keep only 200, make 200 the oldest and set reachedStop.
            if (storeTimestamp < stopInMs && storeTimestamp >= startTime) {
                lastSuccessfulMsg.add(msg);
            }
            // Once any message sets this, it stays set, and the next call returns false at its
            // top.
            reachedStop |= storeTimestamp >= stopInMs;

        }

        // 一批数据可能都早于startTime，这个时候oldestTimestamp为
        // MAX_VALUE。
        if (oldestTimestamp != Long.MAX_VALUE) {
            // The oldest kept time of the batch, not its newest, becomes both the watermark and
            // the basis for dataFetchedDelay.
            lastSuccessMessageTimestamp = oldestTimestamp;
            dataFetchedDelay = System.currentTimeMillis() - lastSuccessMessageTimestamp;

            // Stops at once when even the oldest message in the window is at or past stopInMs. A
            // batch that straddles the stop time returns true with its earlier messages, and the
            // next call returns false.
            if (lastSuccessMessageTimestamp >= stopInMs) {
                logger.info("[MetaQRecordReader] Oldest record of the data with timestamp({}), stop timestamp({}).",
                        lastSuccessMessageTimestamp, stopInMs);
                return false;
            }
        }

        // Also reached with an empty list when every message fell outside the window, leaving the
        // watermark unchanged.
        return true;
    }

    @Override
    public List<MessageExt> getMessage() {
        // Null while next() runs or when next() stopped before a FOUND pull; it may also be an
        // empty list.
        return lastSuccessfulMsg;
    }

    @Override
    public void close() {
        MetaQConnect.shutdownConsumer(consumer);
        destroyPartitionNumsListener();
    }

    @Override
    public void seek(Long offset) {
        // Negative offsets clamp to 0; any other value becomes the offset of the next pull.
        if (offset < 0) {
            this.nextBeginOffset = 0L;
        } else {
            this.nextBeginOffset = offset;
        }
    }

    /**
     * Pairs with seek: after a successful next() this points past the returned batch, so seeking
     * to it resumes without rereading that batch.
     */
    @Override
    public Long getProgress() {
        // 下次要读取的位置
        return nextBeginOffset;
    }

    @Override
    public long getDelay() {
        return lastSuccessMessageTimestamp;
    }

    @Override
    public long getFetchedDelay() {
        return dataFetchedDelay;
    }

    @Override
    public boolean isHeartBeat() {
        return false;
    }
}
