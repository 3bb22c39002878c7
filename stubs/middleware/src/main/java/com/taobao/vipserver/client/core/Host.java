package com.taobao.vipserver.client.core;

/** Stand-in for the VIPServer client's Host: a host and the node group it belongs to. */
public class Host {

    private final String ip;
    private final String nodeGroup;

    public Host(String ip, String nodeGroup) {
        this.ip = ip;
        this.nodeGroup = nodeGroup;
    }

    public String getIp() {
        return ip;
    }

    public String getNodeGroup() {
        return nodeGroup;
    }
}
