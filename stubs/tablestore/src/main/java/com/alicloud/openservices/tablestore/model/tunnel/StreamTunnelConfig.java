package com.alicloud.openservices.tablestore.model.tunnel;

/** Stand-in for the table store SDK's StreamTunnelConfig: stream settings of a new tunnel. */
public class StreamTunnelConfig {}
