package com.taobao.vipserver.client.ipms;

import com.taobao.vipserver.client.core.Host;

/**
 * Stand-in for the VIPServer client's IPManager (VIPServer can't be reached here): the node groups
 * of hosts come from the system property vipserver.node.groups, "ip=group,ip=group".
 */
public class IPManager {

    /** The host of the IP, or null when no node group is set for it. */
    public static Host getHostByIpSynchronously(String ip) {
        for (String entry : System.getProperty("vipserver.node.groups", "").split(",")) {
            String[] ipAndGroup = entry.trim().split("=", 2);
            if (ipAndGroup.length == 2 && ipAndGroup[0].equals(ip)) {
                return new Host(ip, ipAndGroup[1]);
            }
        }
        return null;
    }
}
