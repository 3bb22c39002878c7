package com.alicloud.openservices.tablestore.model.tunnel;

/** Stand-in for the table store SDK's TunnelInfo. */
public class TunnelInfo {

    private final String tunnelId;

    public TunnelInfo(String tunnelId) {
        this.tunnelId = tunnelId;
    }

    public String getTunnelId() {
        return tunnelId;
    }
}
