package com.alicloud.openservices.tablestore.model.tunnel;

import java.util.List;

/** Stand-in for the table store SDK's DescribeTunnelResponse. */
public class DescribeTunnelResponse {

    private final TunnelInfo tunnelInfo;
    private final List<ChannelInfo> channelInfos;

    public DescribeTunnelResponse(TunnelInfo tunnelInfo, List<ChannelInfo> channelInfos) {
        this.tunnelInfo = tunnelInfo;
        this.channelInfos = channelInfos;
    }

    public TunnelInfo getTunnelInfo() {
        return tunnelInfo;
    }

    public List<ChannelInfo> getChannelInfos() {
        return channelInfos;
    }
}
