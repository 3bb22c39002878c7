/*
 * Coordinates which parallel reader consumes each Tablestore tunnel channel. start schedules
 * listChannels every 30 seconds, beginning at once; Flink runs the call off the coordinator thread
 * and passes its result to processNewChannels, which records unseen channels and triggers
 * assignSplits. assignSplits turns returned splits, then new channels, into splits and pushes each
 * to a reader chosen by hashing the split id. Splits whose reader is absent or whose assignment
 * fails go back to pendingSplits until the next discovery, returned split or reader registration.
 * The three collections form the checkpointed state, while registered readers are rebuilt through
 * addReader.
 */
package com.alibaba.ververica.connectors.ots.source.enumerator;

import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplit;
import com.alibaba.ververica.connectors.ots.source.tunnel.OtsTunnelApi;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A enumerator assigning ots tunnels' splits to reader which can consume.
 */
public class OtsSourceEnumerator implements SplitEnumerator<OtsInputSplit, OtsSourceEnumState> {

    private static final Logger LOG = LoggerFactory.getLogger(OtsSourceEnumerator.class);

    // the interval in which the enumerator should discover new channels
    private static final long DISCOVER_CHANNEL_INTERVAL_MS = 30_000L;

    // tunnel client
    private final OtsTunnelApi tunnelApi;

    // context holding all the necessary information needed by the enumerator
    private final SplitEnumeratorContext<OtsInputSplit> context;

    // assignable readers registered with the enumerator
    protected Set<Integer> readers;

    // unassigned splits
    private Queue<OtsInputSplit> pendingSplits;

    // unassigned channels
    private Queue<String> pendingChannels;

    // all channels
    private Set<String> allChannels;

    public OtsSourceEnumerator(SplitEnumeratorContext<OtsInputSplit> context, OtsTunnelApi tunnelApi) {
        this.context = context;
        this.tunnelApi = tunnelApi;
        this.readers = new HashSet<>();
        this.pendingSplits = new ArrayDeque<>();
        this.pendingChannels = new ArrayDeque<>();
        this.allChannels = new HashSet<>();
    }

    /**
     * Restores from a checkpoint: pending work and known channels come from the state, but readers
     * start empty and fill as readers register again, so restored splits wait in pendingSplits
     * until then.
     */
    public OtsSourceEnumerator(
            SplitEnumeratorContext<OtsInputSplit> context,
            OtsTunnelApi tunnelApi,
            OtsSourceEnumState otsSourceEnumState) {
        this.context = context;
        this.tunnelApi = tunnelApi;
        this.readers = new HashSet<>();
        this.pendingSplits = otsSourceEnumState.getPendingSplits();
        this.pendingChannels = otsSourceEnumState.getPendingChannels();
        this.allChannels = otsSourceEnumState.getAllChannels();
    }

    @Override
    public void start() {
        LOG.info("Starting the OtsSourceEnumerator in streaming runtime with periodic channel discovery interval of {}ms.",
                DISCOVER_CHANNEL_INTERVAL_MS);
        context.callAsync(
                this::listChannels,
                this::processNewChannels,
                0L,
                DISCOVER_CHANNEL_INTERVAL_MS);
    }

    private List<String> listChannels() {
        LOG.info("list channels");
        return tunnelApi.getOpenedChannels();
    }

    @VisibleForTesting
    public void processNewChannels(List<String> channels, Throwable t) {
        LOG.info("process new channels");
        // A failed listing is logged and dropped; the next scheduled call tries again with the
        // known channels unchanged.
        if (t != null) {
            LOG.error("Failed to list channels.", t);
            return;
        }

        for (String channel : channels) {
            // A channel is queued only on first sight, so repeated listings of the same opened
            // channels add nothing.
            if (!allChannels.contains(channel)) {
                LOG.info("find new channel: {}", channel);
                allChannels.add(channel);
                pendingChannels.add(channel);
            }
        }

        // assign new channels
        assignSplits();
    }

    /**
     * Requests are ignored because splits are pushed by assignSplits rather than pulled by
     * readers.
     */
    @Override
    public void handleSplitRequest(int subtaskId, @Nullable String s) {
        LOG.info("handle split request, reader: {}", subtaskId);
        // ignore request
    }

    @Override
    public void addSplitsBack(List<OtsInputSplit> splits, int subtaskId) {
        LOG.info("add splits back, splits: {}, reader: {}",
                splits.stream().map(OtsInputSplit::splitId).collect(Collectors.joining(", ")), subtaskId);
        // Splits from a failed reader rejoin the pending queue and go to whichever reader their id
        // hashes to under the current parallelism.
        pendingSplits.addAll(splits);

        // try to assign new split to running task
        assignSplits();
    }

    /**
     * Assigns the available splits to the readers registered with the enumerator.
     */
    private void assignSplits() {
        LOG.info("assign splits, readers list: {}", readers.stream().map(String::valueOf).collect(Collectors.joining(", ")));

        final int currentParallelism = context.currentParallelism();

        // Failed or unroutable splits are held here rather than put straight into pendingSplits,
        // because hasNextSplit reads pendingSplits and re-adding inside the loop would keep it
        // running forever.
        Queue<OtsInputSplit> unassignedSplits = new LinkedList<>();

        // new splits creation
        while (hasNextSplit()) {
            OtsInputSplit split = nextSplit();
            // The target is the split id's hash modulo parallelism, made non-negative; for example
            // hash -7 with parallelism 4 gives -7 % 4 = -3 and reader 3, so a split maps to one
            // fixed reader while parallelism stays the same.
            int assignReaderId = Math.abs(split.splitId().hashCode() % currentParallelism);
            if (readers.contains(assignReaderId)) {
                try {
                    LOG.info("assign split to target reader, split: {}, reader id: {}, current parallelism: {}",
                            split.splitId(), assignReaderId, currentParallelism);
                    context.assignSplit(split, assignReaderId);
                } catch (Exception e) {
                    LOG.error("assign split to target reader failed, split: {}, reader id: {}, current parallelism: {}",
                            split.splitId(), assignReaderId, currentParallelism, e);
                    unassignedSplits.add(split); // rollback unassigned splits
                }
            } else {
                // Covers readers not yet registered. The split waits until the reader registers.
                LOG.warn("assign split to unregistered reader, split: {}, reader id: {}, current parallelism: {}",
                        split.splitId(), assignReaderId, currentParallelism);
                unassignedSplits.add(split); // rollback unassigned splits
            }
        }

        while (!unassignedSplits.isEmpty()) {
            OtsInputSplit split = unassignedSplits.poll();
            LOG.info("rollback splits to pending splits queue, split: {}", split.splitId());
            pendingSplits.add(split);
        }
    }

    ////////////////// toolkits

    private boolean hasNextSplit() {
        // There is more work while any returned split or any channel without a split remains.
        return !(pendingSplits.isEmpty() && pendingChannels.isEmpty());
    }

    private OtsInputSplit nextSplit() {
        LOG.info("compute next split, pending splits size: {}. pending channels size: {}",
                pendingSplits.size(), pendingChannels.size());
        // Returned splits are served before new channels; a new channel starts from the checkpoint
        // token the tunnel reports for it, and null comes back only when both queues are empty.
        if (!pendingSplits.isEmpty()) {
            return pendingSplits.poll();
        } else if (!pendingChannels.isEmpty()) {
            String peekChannel = pendingChannels.poll();
            //new channel, create token
            String initToken = tunnelApi.getCheckpoint(peekChannel);
            return new OtsInputSplit(peekChannel, initToken);
        }

        return null;
    }

    @Override
    public void addReader(int i) {
        LOG.info("add reader, reader id: {}", i);
        readers.add(i);
        // hand the reader the splits that wait for it, rather than leave them to the next discovery
        assignSplits();
    }

    @Override
    public OtsSourceEnumState snapshotState(long l) throws Exception {
        return new OtsSourceEnumState(pendingSplits, pendingChannels, allChannels);
    }

    @Override
    public void close() throws IOException {
        LOG.info("close ots source enumerator");
    }

    @VisibleForTesting
    public Queue<OtsInputSplit> getPendingSplits() {
        return pendingSplits;
    }

    @VisibleForTesting
    public Queue<String> getPendingChannels() {
        return pendingChannels;
    }

    @VisibleForTesting
    public Set<String> getAllChannels() {
        return allChannels;
    }
}
