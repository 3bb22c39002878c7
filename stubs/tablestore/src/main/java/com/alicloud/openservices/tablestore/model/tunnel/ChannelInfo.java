package com.alicloud.openservices.tablestore.model.tunnel;

/** Stand-in for the table store SDK's ChannelInfo: a channel of a tunnel and its status. */
public class ChannelInfo {

    private final String channelId;
    private final ChannelStatus channelStatus;

    public ChannelInfo(String channelId, ChannelStatus channelStatus) {
        this.channelId = channelId;
        this.channelStatus = channelStatus;
    }

    public String getChannelId() {
        return channelId;
    }

    public ChannelStatus getChannelStatus() {
        return channelStatus;
    }
}
