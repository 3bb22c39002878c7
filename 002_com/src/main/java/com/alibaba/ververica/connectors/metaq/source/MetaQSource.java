/*
 * Wires the parts of a MetaQ source for Flink's split-based Source API. The constructor only
 * stores settings. createReader opens the deserialization schema against the reader's metrics and
 * class loader, then builds a reader whose fetchers pull with MetaQPartitionSplitReader into a
 * blocking queue and whose emitter turns each MessageExt into T. On the enumerator side, a fresh
 * start and a restore both go through restoreEnumerator; a fresh start passes an empty set of
 * assigned splits. Splits and enumerator state are written by the versioned serializers returned
 * here.
 */
package com.alibaba.ververica.connectors.metaq.source;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.ververica.connectors.metaq.source.enumerator.MetaQSourceEnumState;
import com.alibaba.ververica.connectors.metaq.source.enumerator.MetaQSourceEnumStateSerializer;
import com.alibaba.ververica.connectors.metaq.source.enumerator.MetaQSourceEnumerator;
import com.alibaba.ververica.connectors.metaq.source.reader.MetaQPartitionSplitReader;
import com.alibaba.ververica.connectors.metaq.source.reader.MetaQRecordEmitter;
import com.alibaba.ververica.connectors.metaq.source.reader.MetaQSourceReader;
import com.alibaba.ververica.connectors.metaq.source.reader.deserializer.MetaQRecordDeserializationSchema;
import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplit;
import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplitSerializer;

import java.util.Collections;
import java.util.Properties;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.util.UserCodeClassLoader;

/**
 * The source of a MetaQ topic on Flink's Source API: each queue of the topic is a split.
 *
 * @param <T> the type of the records
 */
public class MetaQSource<T>
        implements Source<T, MetaQPartitionSplit, MetaQSourceEnumState>, ResultTypeQueryable<T> {

    private static final long serialVersionUID = 1L;

    private final String topic;
    private final String consumerGroup;
    private final String unitName;
    /**
     * Given only to the split readers; the enumerator never sees it.
     */
    private final String tag;
    /**
     * Given only to the enumerator.
     */
    private final long stopInMs;
    /**
     * Given to both the enumerator and every split reader.
     */
    private final long startTime;
    /**
     * Given only to the enumerator, like the discovery interval.
     */
    private final long startMessageOffset;
    private final long partitionDiscoveryIntervalMs;
    /**
     * Travels with the serialized source to every task; it may be null when the factory left the
     * client's own settings.
     */
    private final Properties mqProperties;
    /**
     * Reported by getBoundedness and also handed to the enumerator.
     */
    private final Boundedness boundedness;
    /**
     * createReader opens it before any reader uses it.
     */
    private final MetaQRecordDeserializationSchema<T> deserializationSchema;

    /**
     * Stores the arguments as given, without checks.
     */
    public MetaQSource(
            String topic,
            String consumerGroup,
            String unitName,
            String tag,
            long stopInMs,
            long startTime,
            long startMessageOffset,
            long partitionDiscoveryIntervalMs,
            Properties mqProperties,
            Boundedness boundedness,
            MetaQRecordDeserializationSchema<T> deserializationSchema) {
        this.topic = topic;
        this.consumerGroup = consumerGroup;
        this.unitName = unitName;
        this.tag = tag;
        this.stopInMs = stopInMs;
        this.startTime = startTime;
        this.startMessageOffset = startMessageOffset;
        this.partitionDiscoveryIntervalMs = partitionDiscoveryIntervalMs;
        this.mqProperties = mqProperties;
        this.boundedness = boundedness;
        this.deserializationSchema = deserializationSchema;
    }

    @Override
    public Boundedness getBoundedness() {
        return boundedness;
    }

    @Override
    public SourceReader<T, MetaQPartitionSplit> createReader(SourceReaderContext readerContext) throws Exception {
        // The schema is opened before the reader exists, so the emitter gets a ready schema; its
        // metrics sit under a "deserializer" subgroup of the reader's metric group.
        deserializationSchema.open(
                new DeserializationSchema.InitializationContext() {
                    @Override
                    public MetricGroup getMetricGroup() {
                        return readerContext.metricGroup().addGroup("deserializer");
                    }

                    @Override
                    public UserCodeClassLoader getUserCodeClassLoader() {
                        return readerContext.getUserCodeClassLoader();
                    }
                });
        // Each reader gets its own queue. The supplier builds a new split reader whenever the
        // reader needs one, each knowing its subtask index.
        return new MetaQSourceReader<>(
                new FutureCompletingBlockingQueue<RecordsWithSplitIds<MessageExt>>(),
                () ->
                        new MetaQPartitionSplitReader(
                                topic, consumerGroup, unitName, tag, startTime, mqProperties,
                                readerContext.getIndexOfSubtask()),
                new MetaQRecordEmitter<>(deserializationSchema),
                readerContext.getConfiguration(),
                readerContext);
    }

    @Override
    public SplitEnumerator<MetaQPartitionSplit, MetaQSourceEnumState> createEnumerator(
            SplitEnumeratorContext<MetaQPartitionSplit> enumContext) {
        // A fresh start is a restore from a state with no assigned splits.
        return restoreEnumerator(enumContext, new MetaQSourceEnumState(Collections.emptySet()));
    }

    @Override
    public SplitEnumerator<MetaQPartitionSplit, MetaQSourceEnumState> restoreEnumerator(
            SplitEnumeratorContext<MetaQPartitionSplit> enumContext, MetaQSourceEnumState checkpoint) {
        // Only the assigned-split set comes from the checkpoint; every other setting comes from
        // this source, so options changed since the checkpoint take effect on restore.
        return new MetaQSourceEnumerator(
                topic,
                consumerGroup,
                unitName,
                stopInMs,
                startTime,
                startMessageOffset,
                partitionDiscoveryIntervalMs,
                mqProperties,
                boundedness,
                enumContext,
                checkpoint.getAssignedSplits());
    }

    @Override
    public SimpleVersionedSerializer<MetaQPartitionSplit> getSplitSerializer() {
        // A new serializer on each call.
        return new MetaQPartitionSplitSerializer();
    }

    @Override
    public SimpleVersionedSerializer<MetaQSourceEnumState> getEnumeratorCheckpointSerializer() {
        return new MetaQSourceEnumStateSerializer();
    }

    @Override
    public TypeInformation<T> getProducedType() {
        // The produced type is whatever the deserialization schema declares.
        return deserializationSchema.getProducedType();
    }
}
