/*
 * Adapts a MetaQSourceFunction, which emits batches of MessageExt, into a parallel Flink source of
 * RowData, using a MetaQRowDataResolver to turn each batch into rows. The runtime context, open,
 * state snapshot and restore, cancel and close calls are all forwarded to the wrapped source. The
 * resolver is opened after the source, and it is closed after the source even when that close
 * throws. run gives the inner source a SourceContextWrapper, so each batch it collects goes
 * through the resolver before reaching the real context, and the produced type is the resolver's.
 */
package com.alibaba.ververica.connectors.metaq.source.legacy;

import com.alibaba.rocketmq.common.message.MessageExt;

import java.io.IOException;
import java.util.List;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.source.RichParallelSourceFunction;
import org.apache.flink.streaming.api.watermark.Watermark;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.util.Collector;

public class MetaQRowDataSource extends RichParallelSourceFunction<RowData>
        implements CheckpointedFunction, ResultTypeQueryable<RowData> {

    private static final long serialVersionUID = 1L;

    private final MetaQSourceFunction source;

    private final MetaQRowDataResolver resolver;

    public MetaQRowDataSource(MetaQSourceFunction source, MetaQRowDataResolver resolver) {
        this.source = source;
        this.resolver = resolver;
    }

    @Override
    public void setRuntimeContext(RuntimeContext t) {
        super.setRuntimeContext(t);
        // Forwarded so the wrapped source's open and run see this subtask's context.
        source.setRuntimeContext(t);
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        source.open(parameters);
        // The resolver is opened only after the source, with a FunctionContext built over this
        // subtask's runtime context.
        resolver.open(new FunctionContext(getRuntimeContext()));
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return resolver.getProducedType();
    }

    @Override
    public void snapshotState(FunctionSnapshotContext functionSnapshotContext) throws Exception {
        source.snapshotState(functionSnapshotContext);
    }

    @Override
    public void initializeState(FunctionInitializationContext functionInitializationContext) throws Exception {
        source.initializeState(functionInitializationContext);
    }

    @Override
    public void run(SourceContext<RowData> sourceContext) throws Exception {
        // The inner source emits into the wrapper; rows reach sourceContext only through
        // resolver.parse.
        SourceContext<List<MessageExt>> sourceContextWrapper = new SourceContextWrapper(sourceContext, resolver);
        source.run(sourceContextWrapper);
    }

    @Override
    public void cancel() {
        source.cancel();
    }

    @Override
    public void close() throws IOException {
        try {
            source.close();
        } finally {
            // In finally, so the resolver is closed even when closing the source throws.
            resolver.close();
        }
    }

    /**
     * Delegating Wrapper to convert SourceContext<RowData> to SourceContext<List<MessageExt>>
     * for MetaQSourceFunction.
     */
    public static class SourceContextWrapper implements SourceContext<List<MessageExt>> {

        private final SourceContext<RowData> sourceContext;
        private final MetaQRowDataResolver resolver;
        private final Collector<RowData> messageExtCollector;
        private final MessageExtWithTimeStampCollector messageExtWithTimeStampCollector;

        public SourceContextWrapper(
                SourceContext<RowData> sourceContext,
                MetaQRowDataResolver resolver) {
            this.sourceContext = sourceContext;
            this.resolver = resolver;
            // Plain collector: rows parsed in collect() are emitted without a timestamp.
            this.messageExtCollector = new Collector<RowData>() {
                @Override
                public void collect(RowData rowData) {
                    SourceContextWrapper.this.sourceContext.collect(rowData);
                }

                @Override
                public void close() {
                }
            };
            // A single timestamp collector is reused for every batch; collectWithTimestamp sets
            // its timestamp before each parse.
            this.messageExtWithTimeStampCollector = new MessageExtWithTimeStampCollector(sourceContext);
        }

        @Override
        public void collect(List<MessageExt> messages) {
            resolver.parse(messages, this.messageExtCollector);
        }

        @Override
        public void collectWithTimestamp(List<MessageExt> messages, long timestamp) {
            // Every row parsed from this batch gets the batch's timestamp, which must be set
            // before parse because the collector is shared across calls.
            this.messageExtWithTimeStampCollector.setTimestamp(timestamp);
            resolver.parse(messages, this.messageExtWithTimeStampCollector);
        }

        @Override
        public void emitWatermark(Watermark watermark) {
            this.sourceContext.emitWatermark(watermark);
        }

        @Override
        public void markAsTemporarilyIdle() {
            this.sourceContext.markAsTemporarilyIdle();
        }

        @Override
        public Object getCheckpointLock() {
            // Returns the outer context's lock, so any locking in the inner source holds the same
            // lock as the real emission.
            return this.sourceContext.getCheckpointLock();
        }

        @Override
        public void close() {
            this.sourceContext.close();
        }
    }

    /**
     * Collector who can carry current timestamp.
     */
    public static class MessageExtWithTimeStampCollector implements Collector<RowData> {

        private final SourceContext<RowData> sourceContext;
        /**
         * Stays 0 until setTimestamp is first called.
         */
        private long timestamp = 0L;

        public MessageExtWithTimeStampCollector(SourceContext<RowData> sourceContext) {
            this.sourceContext = sourceContext;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public void collect(RowData data) {
            // Stamps each row with the timestamp last set, so all rows from one batch share one
            // value.
            sourceContext.collectWithTimestamp(data, timestamp);
        }

        @Override
        public void close() {
        }
    }
}
