package com.alibaba.ververica.connectors.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Connections shared by key within a JVM, counted by holder: {@link #put} and {@link #get} each
 * add a holder, and {@link #remove} tells the last holder to close the connection.
 *
 * @param <T> the type of the connection
 */
public class ConnectionPool<T> {

    private final Map<String, T> connections = new HashMap<>();
    private final Map<String, Integer> holders = new HashMap<>();

    public synchronized boolean contains(String key) {
        return connections.containsKey(key);
    }

    public synchronized T get(String key) {
        holders.computeIfPresent(key, (k, count) -> count + 1);
        return connections.get(key);
    }

    public synchronized void put(String key, T connection) {
        connections.put(key, connection);
        holders.put(key, 1);
    }

    /** Releases one holder; true when it was the last, and the entry is then gone. */
    public synchronized boolean remove(String key) {
        Integer count = holders.get(key);
        if (count == null) {
            return false;
        }
        if (count > 1) {
            holders.put(key, count - 1);
            return false;
        }
        holders.remove(key);
        connections.remove(key);
        return true;
    }
}
