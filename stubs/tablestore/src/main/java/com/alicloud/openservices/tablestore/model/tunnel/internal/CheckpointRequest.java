package com.alicloud.openservices.tablestore.model.tunnel.internal;

/** Stand-in for the table store SDK's CheckpointRequest: stores a channel's read position. */
public class CheckpointRequest {

    private final String tunnelId;
    private final String clientId;
    private final String channelId;
    private final String checkpoint;
    private final long sequenceNumber;

    public CheckpointRequest(String tunnelId, String clientId, String channelId, String checkpoint, long sequenceNumber) {
        this.tunnelId = tunnelId;
        this.clientId = clientId;
        this.channelId = channelId;
        this.checkpoint = checkpoint;
        this.sequenceNumber = sequenceNumber;
    }

    public String getTunnelId() {
        return tunnelId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getCheckpoint() {
        return checkpoint;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }
}
