/*
 * Runs the split reader on one fetcher thread through Flink's multiplexing base reader, and
 * reports a finished split to the tunnel only after a checkpoint that covers it completes. When
 * the base class reports splits as finished, their ids wait in a queue. snapshotState moves that
 * queue into a set stored under the checkpoint id. notifyCheckpointComplete then sends each stored
 * id to the tunnel with the finished marker and drops those entries. Split state is built from and
 * turned back into splits through OtsInputSplitState.
 */
package com.alibaba.ververica.connectors.ots.source.reader;

import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplit;
import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplitState;
import com.alibaba.ververica.connectors.ots.source.tunnel.OtsTunnelApi;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.RecordEmitter;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtsSourceReader<T>
        extends
        SingleThreadMultiplexSourceReaderBase<
                Tuple3<T, String, Long>,
                T,
                OtsInputSplit,
                OtsInputSplitState> {
    private static final Logger LOG = LoggerFactory.getLogger(OtsSourceReader.class);
    private OtsTunnelApi tunnelApi;

    /**
     * Ids of splits finished since the last snapshot. Each snapshotState call drains it, so every
     * id lands in the set of exactly one checkpoint.
     */
    private Queue<String> pendingToFinishedSplits = new LinkedList<>();
    /**
     * Finished split ids keyed by checkpoint id. The tunnel is told about them only when that
     * checkpoint, or a later one, completes.
     */
    private NavigableMap<Long, Set<String>> checkpointFinishedSplits = new TreeMap<>();

    public OtsSourceReader(
            OtsTunnelApi tunnelApi,
            FutureCompletingBlockingQueue<RecordsWithSplitIds<Tuple3<T, String, Long>>> elementsQueue,
            Supplier<SplitReader<Tuple3<T, String, Long>, OtsInputSplit>> splitReaderSupplier,
            RecordEmitter<Tuple3<T, String, Long>, T, OtsInputSplitState> recordEmitter,
            Configuration config,
            SourceReaderContext context) {
        super(elementsQueue, splitReaderSupplier, recordEmitter, config, context);
        this.tunnelApi = tunnelApi;
    }

    @Override
    public void start() {
        LOG.info("ots source reader init: {}", context.getIndexOfSubtask());
    }

    @Override
    protected void onSplitFinished(Map<String, OtsInputSplitState> finishedSplitIds) {
        // The map key is ignored; the id is taken from the split state itself.
        finishedSplitIds.forEach(
                (ignored, splitState) -> pendingToFinishedSplits.add(splitState.splitId()));
    }

    @Override
    protected OtsInputSplitState initializedState(OtsInputSplit otsInputSplit) {
        return new OtsInputSplitState(otsInputSplit);
    }

    @Override
    protected OtsInputSplit toSplitType(String s, OtsInputSplitState otsInputSplitState) {
        return otsInputSplitState.toOtsInputSplit();
    }

    @Override
    public List<OtsInputSplit> snapshotState(long checkpointId) {
        LOG.info("snapshotState, checkpoint id: {}", checkpointId);
        // Draining before the base snapshot ties any split that finishes later to the next
        // checkpoint. An empty set is still stored when nothing finished.
        Set<String> finishedSplits = new HashSet<>();
        while (!pendingToFinishedSplits.isEmpty()) {
            finishedSplits.add(pendingToFinishedSplits.poll());
        }
        checkpointFinishedSplits.put(checkpointId, finishedSplits);

        return super.snapshotState(checkpointId);
    }

    @Override
    public void notifyCheckpointComplete(long checkpointId) throws Exception {
        LOG.info("notifyCheckpointComplete, checkpoint id: {}", checkpointId);
        // A completed checkpoint also covers the earlier ones that were aborted or subsumed, so
        // their ids are reported with it.
        Map<Long, Set<String>> completed = checkpointFinishedSplits.headMap(checkpointId, true);
        completed.values().forEach(splits -> splits.forEach(finishedSplit -> reportFinishedToOts(finishedSplit)));
        // Clearing the head-map view removes those entries from checkpointFinishedSplits itself,
        // so each id is reported once. A later notification for an older checkpoint id then finds
        // nothing.
        completed.clear();

        super.notifyCheckpointComplete(checkpointId);
    }

    /**
     * Marks the split finished in the tunnel by checkpointing it with the OTS_FINISHED token. Any
     * failure is rethrown unchecked and ends notifyCheckpointComplete before the head map is
     * cleared, so the whole range stays stored.
     */
    private void reportFinishedToOts(String splitId) {
        LOG.info("reportFinishedToOts, split id: {}", splitId);
        try {
            tunnelApi.checkpoint(splitId, OtsSplitReader.OTS_FINISHED);
        } catch (Exception e) {
            LOG.error(String.format("Fatal error: Read Records or Update Finished CheckPoint Failed %s", e));
            throw new RuntimeException("Fatal error: Update finished CheckPoint failed ", e);
        }
    }
}
