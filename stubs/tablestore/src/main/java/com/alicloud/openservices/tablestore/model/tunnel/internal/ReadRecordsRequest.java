package com.alicloud.openservices.tablestore.model.tunnel.internal;

/** Stand-in for the table store SDK's ReadRecordsRequest: reads a channel from a token. */
public class ReadRecordsRequest {

    private final String tunnelId;
    private final String clientId;
    private final String channelId;
    private final String token;

    public ReadRecordsRequest(String tunnelId, String clientId, String channelId, String token) {
        this.tunnelId = tunnelId;
        this.clientId = clientId;
        this.channelId = channelId;
        this.token = token;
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

    public String getToken() {
        return token;
    }
}
