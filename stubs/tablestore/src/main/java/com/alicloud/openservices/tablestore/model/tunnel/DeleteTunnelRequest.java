package com.alicloud.openservices.tablestore.model.tunnel;

/** Stand-in for the table store SDK's DeleteTunnelRequest. */
public class DeleteTunnelRequest {

    private final String tableName;
    private final String tunnelName;

    public DeleteTunnelRequest(String tableName, String tunnelName) {
        this.tableName = tableName;
        this.tunnelName = tunnelName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTunnelName() {
        return tunnelName;
    }
}
