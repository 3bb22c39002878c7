/*
 * Holds the enumerator's checkpointed state: splits handed back but not yet reassigned, channels
 * discovered but not yet turned into splits, and every channel seen so far, which lets discovery
 * tell new channels from known ones after a restore.
 */
package com.alibaba.ververica.connectors.ots.source.enumerator;

import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplit;

import java.util.Queue;
import java.util.Set;

/**
 * The state of {@link OtsSourceEnumerator}.
 * <p>
 * It contains current pending splits, pending channels and all known channels.
 */
public class OtsSourceEnumState {

    private Queue<OtsInputSplit> pendingSplits;

    private Queue<String> pendingChannels;

    private Set<String> allChannels;

    public OtsSourceEnumState(Queue<OtsInputSplit> pendingSplits, Queue<String> pendingChannels, Set<String> allChannels) {
        this.pendingSplits = pendingSplits;
        this.pendingChannels = pendingChannels;
        this.allChannels = allChannels;
    }

    public Queue<OtsInputSplit> getPendingSplits() {
        return pendingSplits;
    }

    public Queue<String> getPendingChannels() {
        return pendingChannels;
    }

    public Set<String> getAllChannels() {
        return allChannels;
    }
}
