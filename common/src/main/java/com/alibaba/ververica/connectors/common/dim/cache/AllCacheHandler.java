package com.alibaba.ververica.connectors.common.dim.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The cache of a whole dimension table. A load fills a new map, which {@link #switchCache()}
 * then puts in place of the old one, so lookups see either load whole.
 *
 * @param <T> the type of the rows
 */
public class AllCacheHandler<T> {

    /** Lookups hold its read lock; the switch takes its write lock. */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private volatile Map<Object, T> cache;
    private Map<Object, T> loading;
    private volatile Throwable exception;

    /** Starts a new load. */
    public void initialize() {
        loading = new HashMap<>();
    }

    public void put(Object key, T row) {
        loading.put(key, row);
    }

    /** Makes the load that has finished the cache. */
    public void switchCache() {
        lock.writeLock().lock();
        try {
            cache = loading;
            loading = null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** The cached row of the key, or null. */
    public T get(Object key) {
        return cache.get(key);
    }

    public boolean isLoaded() {
        return cache != null;
    }

    /** Whether a load has finished; throws the failure of the loads, if they failed. */
    public boolean isLoadedOrThrowException() throws Exception {
        if (exception != null) {
            throw new Exception("Loading the cache failed", exception);
        }
        return isLoaded();
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
