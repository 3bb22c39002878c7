package com.ali.unit.rule.util;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.impl.DiamondEnv;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Facts of this host. */
public class SystemUtil {

    /** The first IPv4 address of an interface that is up and not loopback, or 127.0.0.1. */
    public static String getLocalIp() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    for (InetAddress address : Collections.list(network.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLinkLocalAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // the loopback address below
        }
        return "127.0.0.1";
    }

    /** The Diamond environment that the system property router.diamond.env names, or null for the default one. */
    public static DiamondEnv getSysDiamondEnv() {
        String name = System.getProperty("router.diamond.env");
        return name == null || name.isEmpty() ? null : new DiamondEnv(name);
    }
}
