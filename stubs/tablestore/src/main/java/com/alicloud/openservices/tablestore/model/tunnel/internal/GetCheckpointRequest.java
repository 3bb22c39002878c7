package com.alicloud.openservices.tablestore.model.tunnel.internal;

/** Stand-in for the table store SDK's GetCheckpointRequest. */
public class GetCheckpointRequest {

    private final String tunnelId;
    private final String clientId;
    private final String channelId;

    public GetCheckpointRequest(String tunnelId, String clientId, String channelId) {
        this.tunnelId = tunnelId;
        this.clientId = clientId;
        this.channelId = channelId;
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
}
