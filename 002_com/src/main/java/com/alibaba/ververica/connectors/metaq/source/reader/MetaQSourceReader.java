/*
 * Flink reader for MetaQ partition splits, built on the single-thread multiplex base class. The
 * base class runs the supplied split reader, which fills the element queue, and passes each
 * MessageExt to the record emitter along with that split's mutable state. This class only converts
 * between the immutable split and its state. initializedState wraps a newly assigned split, and
 * toSplitType rebuilds a split from the state, carrying the offset the emitter has advanced.
 */
package com.alibaba.ververica.connectors.metaq.source.reader;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplit;
import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplitState;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.RecordEmitter;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;

/**
 * The source reader for MetaQ partitions.
 *
 * @param <T> The type of records emitted to the downstream.
 */
public class MetaQSourceReader<T>
		extends SingleThreadMultiplexSourceReaderBase<
				MessageExt, T, MetaQPartitionSplit, MetaQPartitionSplitState> {

	public MetaQSourceReader(
			FutureCompletingBlockingQueue<RecordsWithSplitIds<MessageExt>> elementsQueue,
			Supplier<SplitReader<MessageExt, MetaQPartitionSplit>> splitReaderSupplier,
			RecordEmitter<MessageExt, T, MetaQPartitionSplitState> recordEmitter,
			Configuration config,
			SourceReaderContext context) {
		super(elementsQueue, splitReaderSupplier, recordEmitter, config, context);
	}

	/**
	 * Nothing is done when splits finish, so finished split states need no extra handling here.
	 */
	protected void onSplitFinished(Map<String, MetaQPartitionSplitState> map) {
	}

	@Override
	protected MetaQPartitionSplitState initializedState(MetaQPartitionSplit partitionSplit) {
		return new MetaQPartitionSplitState(partitionSplit);
	}

	@Override
	protected MetaQPartitionSplit toSplitType(
			String splitId, MetaQPartitionSplitState splitState) {
		// splitId is not needed, because the state can rebuild its own split with the latest
		// offset.
		return splitState.toMetaQPartitionSplit();
	}
}
