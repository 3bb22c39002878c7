package com.alicloud.openservices.tablestore.model.tunnel;

/** Stand-in for the table store SDK's ChannelStatus. */
public enum ChannelStatus {
    WAIT,
    OPEN,
    CLOSING,
    CLOSE,
    TERMINATED
}
