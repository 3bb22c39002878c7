package com.alicloud.openservices.tablestore.model.tunnel;

/** Stand-in for the table store SDK's CreateTunnelRequest. */
public class CreateTunnelRequest {

    private final String tableName;
    private final String tunnelName;
    private final TunnelType tunnelType;

    public CreateTunnelRequest(String tableName, String tunnelName, TunnelType tunnelType) {
        this.tableName = tableName;
        this.tunnelName = tunnelName;
        this.tunnelType = tunnelType;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTunnelName() {
        return tunnelName;
    }

    public TunnelType getTunnelType() {
        return tunnelType;
    }

    /** The in-memory store has no stream settings to take. */
    public void setStreamTunnelConfig(StreamTunnelConfig streamTunnelConfig) {}
}
