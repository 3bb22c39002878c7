/*
 * Turns each MetaQ message into records with the deserialization schema and emits each one with
 * the message's store timestamp. It then moves the split state's offset past that message. A
 * single collector is reused for every message, so it is cleared after each call, also when
 * deserialization fails.
 */
package com.alibaba.ververica.connectors.metaq.source.reader;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.ververica.connectors.metaq.source.reader.deserializer.MetaQRecordDeserializationSchema;
import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplitState;

import java.io.IOException;
import java.util.Collections;

import org.apache.flink.api.connector.source.SourceOutput;
import org.apache.flink.connector.base.source.reader.RecordEmitter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link RecordEmitter} that emits the record to the downstream.
 *
 * @param <T> The record type that will be emitted to the downstream.
 */
public class MetaQRecordEmitter<T>
		implements RecordEmitter<MessageExt, T, MetaQPartitionSplitState> {
	/**
	 * The logger is created for MetaQPartitionSplitReader, so this class's errors are logged under
	 * that name.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(MetaQPartitionSplitReader.class);
	private final MetaQRecordDeserializationSchema<T> deserializationSchema;
	/**
	 * Shared across calls, which is why it is reset in finally before the next message.
	 */
	private final MetaQPartitionSplitReader.SimpleCollector<T> collector;

	public MetaQRecordEmitter(MetaQRecordDeserializationSchema<T> deserializationSchema) {
		this.deserializationSchema = deserializationSchema;
		this.collector = new MetaQPartitionSplitReader.SimpleCollector<>();
	}

	@Override
	public void emitRecord(
			MessageExt element, SourceOutput<T> output, MetaQPartitionSplitState splitState)
			throws IOException {
		try {
			deserializationSchema.deserialize(Collections.singletonList(element), collector);
			collector
					.getRecords()
					.forEach(
							r -> {
								output.collect(r, element.getStoreTimestamp());
								// Stores the next offset to read: a message at queue offset 41
								// sets 42, and a message that yields no records leaves the offset
								// unchanged.
								splitState.setCurrentOffset(element.getQueueOffset() + 1);
							});
		} catch (IOException e) {
			LOG.error(
					String.format(
							"MetaQ RecordEmitter deserializes the MetaQ message(%s) exception.",
							element.toString()),
					e);
			// The cause is logged with the message text, then rethrown wrapped so the reader sees
			// the failure.
			throw new IOException(
					"MetaQ RecordEmitter fails to deserialize the MetaQ message.", e);
		} finally {
			collector.reset();
		}
	}
}
