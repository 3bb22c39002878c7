/*
 * Legacy parallel source that reads a MetaQ topic, treating each subscribed message queue as one
 * partition with a Long cursor as its progress. getPartitionList fetches the queue set, caches it
 * with retries, and sets partitionCount. The split methods call it before reading queueSet, then
 * sort the queues so that a partition number points to the same queue on every subtask.
 * SourceUtils.modAssign picks the partition numbers for the current subtask. Restored progress is
 * matched to queues by topic, broker and queue id, and createReader hands the cached queue set to
 * a pull-mode MetaQRecordReader.
 */
package com.alibaba.ververica.connectors.metaq.source.legacy;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.source.AbstractDynamicParallelSource;
import com.alibaba.ververica.connectors.common.source.SourceUtils;
import com.alibaba.ververica.connectors.common.source.reader.RecordReader;
import com.alibaba.ververica.connectors.metaq.MetaQConnect;
import com.taobao.metaq.client.MetaPullConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.InputSplit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MetaQ source function.
 */
public class MetaQSourceFunction extends AbstractDynamicParallelSource<List<MessageExt>, Long> {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(MetaQSourceFunction.class);

	private final String topicName;
	private final String consumerGroup;
	private String unitName;
	private String tag;
	private final int pullIntervalMs;
	/**
	 * Overwritten with the size of queueSet on each getPartitionList call, then passed to
	 * modAssign as the partition count.
	 */
	private int partitionCount = 0;

	public enum ConsumeMode {
		PULL,
		PUSH,
	}

	/**
	 * Forwarded to the reader only when positive, so 0 keeps the reader's own block size.
	 */
	private int maxMessagePerBlock = 0;
	private long stopInMs = Long.MAX_VALUE;

	private long startMessageOffset = 0;
	/**
	 * Forwarded to the reader only when above 0, so the default -1 means no start time is set.
	 */
	private long startTime = -1;

	/**
	 * Stays null unless the full constructor supplies it, and is passed as-is to both the consumer
	 * and the reader.
	 */
	private Properties mqProperties = null;

	/** The consume mode; only PULL is supported by the reader. */
	private final ConsumeMode consumeMode = ConsumeMode.PULL;
	/** The subscribed message queues of the topic. */
	private transient Set<MessageQueue> queueSet;

	public MetaQSourceFunction(String topicName, String consumerGroup, int pullIntervalMs) {
		this.topicName = topicName;
		this.consumerGroup = consumerGroup;
		this.pullIntervalMs = pullIntervalMs;
	}

	public MetaQSourceFunction(String topicName, String consumerGroup, String unitName, int pullIntervalMs, long startMessageOffset, long startTime) {
		this.topicName = topicName;
		this.consumerGroup = consumerGroup;
		this.unitName = unitName;
		this.pullIntervalMs = pullIntervalMs;
		this.startMessageOffset = startMessageOffset;
		this.startTime = startTime;
	}

	public MetaQSourceFunction(String topicName, String consumerGroup, String unitName, String tag, int pullIntervalMs, int partitionCount, long stopInMs, long startMessageOffset, long startTime,
			Properties mqProperties) {
		this.topicName = topicName;
		this.consumerGroup = consumerGroup;
		this.unitName = unitName;
		this.tag = tag;
		this.pullIntervalMs = pullIntervalMs;
		this.partitionCount = partitionCount;
		this.stopInMs = stopInMs;
		this.startMessageOffset = startMessageOffset;
		this.startTime = startTime;
		this.mqProperties = mqProperties;
	}

	public MetaQSourceFunction setUnitName(String unitName) {
		this.unitName = unitName;
		return this;
	}

	/**
	 * Unlike the other setters, this one returns nothing, so it cannot be chained.
	 */
	public void setMaxMessagePerBlock(int maxMessagePerBlock) {
		this.maxMessagePerBlock = maxMessagePerBlock;
	}

	public MetaQSourceFunction setStartMessageOffset(long startMessageOffset) {
		this.startMessageOffset = startMessageOffset;
		return this;
	}

	public MetaQSourceFunction setStartTime(long startTime) {
		this.startTime = startTime;
		return this;
	}

	@Override
	public List<String> getPartitionList() {
		List<String> partitionList = new ArrayList<>();
		MetaPullConsumer consumer = null;
		// At most five attempts: the post-increment test passes for 0..4. After five
		// MQClientExceptions it fails with the last one.
		MQClientException lastException = null;
		for (int retryTimes = 0; retryTimes++ < 5;) {
			try {
				// The queue set is fetched once and then reused, so a consumer is created only
				// while the cache is missing or empty.
				if (null == queueSet || queueSet.size() == 0) {
					consumer = MetaQConnect.createConsumerInstance(topicName, consumerGroup, mqProperties, unitName, -1);
					queueSet = consumer.fetchSubscribeMessageQueues(topicName);
				}
				// partitionCount is refreshed from the cached set on every call, even when no
				// fetch happened.
				partitionCount = queueSet.size();
				List<MessageQueue> queueList = new ArrayList<>(queueSet);
				// Sorting gives one fixed order, so list position i matches queues[i] in the split
				// methods; queue id 3 on broker "b1" becomes "3_b1".
				Collections.sort(queueList);
				for (MessageQueue queue : queueList) {
					partitionList.add(queue.getQueueId() + "_" + queue.getBrokerName());
				}
				return partitionList;
			} catch (MQClientException e) {
				// The failure is printed and kept, and the loop retries at once with no delay.
				e.printStackTrace();
				lastException = e;
			} finally {
				try {
					// Runs after success and after failure alike, so the consumer used for the
					// fetch is released on every attempt.
					MetaQConnect.shutdownConsumer(consumer);
				} catch (Exception e) {
				}
			}
		}
		// Reached only after five failed fetches, reporting the topic's partition error with the
		// last exception.
		ErrorUtils.throwException(ConnectorErrors.INST.sourceGetPartitionError(topicName), lastException);
		return partitionList;
	}

	@Override
	public RecordReader<List<MessageExt>, Long> createReader(Configuration config) {
		// Fills queueSet first, because the reader is built from that set.
		getPartitionList();
		if (ConsumeMode.PULL == consumeMode) {
			MetaQRecordReader reader = new MetaQRecordReader(topicName, queueSet, consumerGroup, unitName, tag, stopInMs, pullIntervalMs, startMessageOffset, mqProperties);
			if (maxMessagePerBlock > 0) {
				reader.setMaxMessageNumberPerBlock(maxMessagePerBlock);
			}
			if (startTime > 0) {
				reader.setStartTime(startTime);
			}
			return reader;
		} else {
			ErrorUtils.throwException(ConnectorErrors.INST.mqUnsupportedConsumerModeError());
			return null;
		}
	}

	@Override
	public InputSplit[] createInputSplitsForCurrentSubTask(int numberOfParallelSubTasks, int indexOfThisSubTask) {
		getPartitionList();

		// The string from toString is passed as the first argument, and the returned numbers are
		// used as indexes into the sorted queue array.
		List<Integer> subscribedPartitions =
				SourceUtils.modAssign(
					this.toString(), numberOfParallelSubTasks, indexOfThisSubTask, partitionCount);

		MetaQInputSplit[] inputSplits = new MetaQInputSplit[subscribedPartitions.size()];
		int index = 0;
		// A Set has no fixed order, so sorting is what makes partition numbers mean the same
		// queues as getPartitionList and other subtasks.
		MessageQueue[] queues = queueSet.toArray(new MessageQueue[0]);
		Arrays.sort(queues);
		for (Integer partitionNumber : subscribedPartitions) {
			inputSplits[index++] =
					new MetaQInputSplit(
							topicName,
							queues[partitionNumber].getBrokerName(),
							queues[partitionNumber].getQueueId(),
							partitionNumber);
			// index was already incremented, so index - 1 is the split just stored.
			logger.info(String.format("[MetaQSource] [%d/%d] InputSplit-> [%s].", indexOfThisSubTask, numberOfParallelSubTasks, inputSplits[index - 1]));
		}
		return inputSplits;
	}

	@Override
	public List<Tuple2<InputSplit, Long>> reAssignInputSplitsForCurrentSubTask(
		int numberOfParallelSubTasks,
		int indexOfThisSubTask,
		List<InnerProgress<Long>> allSplitsInState) {

		getPartitionList();
		List<Tuple2<InputSplit, Long>> initialProgress = new ArrayList<>();
		List<Integer> subscribedPartitions =
			SourceUtils.modAssign(
				this.toString(), numberOfParallelSubTasks, indexOfThisSubTask, partitionCount);

		MessageQueue[] queues = queueSet.toArray(new MessageQueue[0]);
		Arrays.sort(queues);
		logger.info(String.format("[MetaQSource] Current SubTask[%d/%d] subscribedPartitions: %s.", indexOfThisSubTask, numberOfParallelSubTasks, subscribedPartitions));
		StringBuilder queuesStr = new StringBuilder();
		for (MessageQueue queue : queues) {
			queuesStr.append(queue);
		}
		logger.info(String.format("[MetaQSource] Current SubTask[%d/%d] queuesStr: %s.", indexOfThisSubTask, numberOfParallelSubTasks, queuesStr.toString()));

		// Restored progress is not found by partition number, whose position can shift when queues
		// are added.
		for (Integer partitionNumber : subscribedPartitions) {
			MessageQueue queue = queues[partitionNumber];
			MetaQInputSplit metaqInputSplit =
				new MetaQInputSplit(topicName, queue.getBrokerName(), queue.getQueueId(), partitionNumber);
			boolean existBefore = false;
			for (InnerProgress<Long> progress : allSplitsInState) {
				MetaQInputSplit inputSplit = (MetaQInputSplit) progress.getInputSplit();
				// Restored progress is matched on topic, broker name and queue id, so a queue
				// keeps its cursor even if its sorted position changed.
				if (inputSplit.getTopic().equals(metaqInputSplit.getTopic())
						&& inputSplit.getBrokerName().equals(metaqInputSplit.getBrokerName())
						&& inputSplit.getQueueId() == metaqInputSplit.getQueueId()) {
					initialProgress.add(Tuple2.of(metaqInputSplit, progress.getCursor()));
					existBefore = true;
					break;
				}
			}
			if (!existBefore) {
				// A queue with no saved progress starts at cursor 0, e.g. a newly added queue 8 on
				// broker "b2".
				initialProgress.add(Tuple2.of(metaqInputSplit, 0L));
				logger.info(String.format("New discovery MetaQInputSplit: %s.", metaqInputSplit));
			}
		}
		return initialProgress;
	}

	@Override
	public List<Tuple2<InputSplit, Long>> reserveInputSplitsForCurrentSubTask(
		int numberOfParallelSubTasks,
		int indexOfThisSubTask,
		List<InnerProgress<Long>> allSplitsInState) {

		List<Tuple2<InputSplit, Long>> inputSplits = new ArrayList<>();
		// Splits whose queues no longer exist are reserved by subtask 0 only.
		if (0 == indexOfThisSubTask) {
			getPartitionList();
			// No sort is needed here, since the array is used only for membership checks.
			MessageQueue[] queues = queueSet.toArray(new MessageQueue[0]);
			for (InnerProgress<Long> progress : allSplitsInState) {
				boolean noLongerExist = true;
				MetaQInputSplit inputSplit = (MetaQInputSplit) progress.getInputSplit();
				for (MessageQueue queue : queues) {
					if (inputSplit.getTopic().equals(queue.getTopic())
							&& inputSplit.getBrokerName().equals(queue.getBrokerName())
							&& inputSplit.getQueueId() == queue.getQueueId()) {
						noLongerExist = false;
						break;
					}
				}
				// State for a queue that vanished keeps its cursor unchanged, so that progress is
				// not lost.
				if (noLongerExist) {
					inputSplits.add(Tuple2.of(inputSplit, progress.getCursor()));
				}
			}
		}
		return inputSplits;
	}

	@Override
	public String toString() {
		// This string is also the first argument to modAssign, so its format feeds partition
		// assignment.
		return String.format("%s:%s",this.getClass().getSimpleName(),topicName);
	}

}
