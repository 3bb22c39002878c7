package com.alicloud.openservices.tablestore.model.tunnel;

/** Stand-in for the table store SDK's TunnelType: what a tunnel reads. */
public enum TunnelType {
    /** The rows the table holds when the tunnel is created, then the channel ends. */
    BaseData,
    /** The changes made after the tunnel is created. */
    Stream,
    /** The rows held at creation, then the later changes. */
    BaseAndStream
}
