/*
 * Works out the local IP address and machine group once, at class load, and keeps them in static
 * fields for getIp and getNodeGroup; getAppName is resolved lazily from a system property. The IP
 * comes from the dpath.ip property, else the resolved local host, else a scan of network
 * interfaces. The group comes from the dpath.node.group property, else a synchronous lookup of the
 * IP through IPManager. Order matters: getLocalGroup reads the ip field, so ip must be assigned
 * first.
 */
package com.ali.dpath.util;

import com.taobao.middleware.logger.Logger;
import com.taobao.vipserver.client.core.Host;
import com.taobao.vipserver.client.ipms.IPManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class HostUtil {

    private static String ip;
    private static String nodeGroup;
    private static String appName;
    private static Logger logger = DPathLogger.logger();
    static {
        // If getLocalIp throws, control jumps to the catch, so both ip and nodeGroup stay null and
        // only an error is logged; class loading still completes.
        try {
            ip = getLocalIp();
            nodeGroup = getLocalGroup();
            // A null group gets one more lookup before it is logged as an error.
            if(nodeGroup == null){
                // 再尝试获取一次机器组
                nodeGroup = getLocalGroup();
            }
            if(nodeGroup == null){
                logger.error("DPath","Failed to get machine group of current node.");
            }
        } catch (Throwable t) {
           logger.error("DPath", "Init ip&nodeGroup info failed.", t);
        }
    }

    public static String getIp() {
        return ip;
    }

    public static String getNodeGroup() {
        return nodeGroup;
    }

    public static String getAppName(){
        // The first call reads project.name, and a value StringUtil.isEmpty rejects becomes
        // "unknown"; later calls return the cached name without rereading the property.
        if(appName == null){
            appName = System.getProperty("project.name");
            if(StringUtil.isEmpty(appName)){
                appName = "unknown";
            }
        }
        return appName;
    }

    /**
     * 获取本机机器组
     */
    private static String getLocalGroup()  {
        String ip = getIp();
        String localGroup = System.getProperty("dpath.node.group");
        // Any non-null property value wins, even an empty string, and skips the remote lookup.
        if (localGroup != null) {
            return localGroup;
        }

        try {
            Host host = IPManager.getHostByIpSynchronously(ip);
            if (host != null) {
                String nodeGroup = host.getNodeGroup();
                if (nodeGroup != null) {
                    localGroup = nodeGroup.trim();
                }
            }
        } catch (Throwable throwable) {
            // A failing lookup yields null here rather than propagating, which lets the static
            // initializer try again.
            logger.error("DPath", "get machine group failed", throwable);
            return null;
        }

        // A missing group, or one that is empty after trimming, is reported as null with a
        // warning.
        if (localGroup != null && !localGroup.isEmpty()) {
            return localGroup;
        }

        logger.warn("HSF", "machine group of current host [{}] is null", new Object[] { ip });
        return null;
    }

    private static String getLocalIp() {

        try {
            String ip = (String) System.getProperties().get("dpath.ip");
            if (ip != null && !ip.isEmpty()) {
                return ip;
            }
            InetAddress inetAddress = InetAddress.getLocalHost();
            if(!isValidAddress(inetAddress)){
                return getLocalhostByNetworkInterface();
            }
            return inetAddress.getHostAddress();
        } catch (Throwable throwable) {
            // When getLocalHost fails, the interface scan is the last resort. If it also finds
            // nothing or throws, the original exception is wrapped and rethrown.
            try {
                String candidatesHost = getLocalhostByNetworkInterface();
                if (candidatesHost != null) {
                    return candidatesHost;
                }
            } catch (Exception e) {
                // ignore
            }
            throw new RuntimeException("InetAddress java.net.InetAddress.getLocalHost() throws UnknownHostException", throwable);
        }
    }
    private static String getLocalhostByNetworkInterface()
            throws SocketException {
        List<String> candidatesHost = new ArrayList<String>();
        Enumeration<NetworkInterface> enumeration = NetworkInterface
                .getNetworkInterfaces();
        while (enumeration.hasMoreElements()) {
            NetworkInterface networkInterface = enumeration.nextElement();
            // The docker0 interface is skipped entirely.
            if("docker0".equals(networkInterface.getName())){
                continue;
            }
            if (networkInterface.isUp()) {
                Enumeration<InetAddress> addrs = networkInterface
                        .getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress address = addrs.nextElement();
                    if(!isValidAddress(address)){
                        continue;
                    }
                    // The first valid non-IPv6 address wins at once. IPv6 addresses are only
                    // collected, and the first of them is returned if no other address turns up;
                    // with none at all the result is null.
                    if (!(address instanceof Inet6Address)) {
                        return address.getHostAddress();
                    }
                    // IPv6 地址仅作为候选
                    candidatesHost.add(address.getHostAddress());
                }
            }
        }
        if (!candidatesHost.isEmpty()) {
            return candidatesHost.get(0);
        }
        return null;
    }
    public static boolean isValidAddress(InetAddress address){
        return address != null && !address.isLoopbackAddress() && !address.isAnyLocalAddress()
                && !address.isLinkLocalAddress();
    }
}
