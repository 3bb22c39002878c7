package com.alibaba.ververica.connectors.common.dim.cache;

import java.io.Serializable;

/** How a dimension table fetcher caches the rows it looked up. */
public class CacheStrategy implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean allCache;
    private final long maxSize;
    private final long ttlMs;
    private final boolean expireAfterAccess;
    private final boolean cacheEmpty;

    private CacheStrategy(
            boolean allCache, long maxSize, long ttlMs, boolean expireAfterAccess, boolean cacheEmpty) {
        this.allCache = allCache;
        this.maxSize = maxSize;
        this.ttlMs = ttlMs;
        this.expireAfterAccess = expireAfterAccess;
        this.cacheEmpty = cacheEmpty;
    }

    /** No cache: every lookup goes to the external system. */
    public static CacheStrategy none() {
        return new CacheStrategy(false, 0, 0, false, false);
    }

    /**
     * At most maxSize rows, least recently used evicted first; a row expires ttlMs after it was
     * written, or after it was last read when expireAfterAccess is set.
     */
    public static CacheStrategy lru(
            long maxSize, long ttlMs, boolean expireAfterAccess, boolean cacheEmpty) {
        return new CacheStrategy(false, maxSize, ttlMs, expireAfterAccess, cacheEmpty);
    }

    /** The whole table, loaded again ttlMs after each load. */
    public static CacheStrategy all(long ttlMs) {
        return new CacheStrategy(true, 0, ttlMs, false, false);
    }

    public boolean isAllCache() {
        return allCache;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public long getTtlMs() {
        return ttlMs;
    }

    public boolean isExpireAfterAccess() {
        return expireAfterAccess;
    }

    public boolean isCacheEmpty() {
        return cacheEmpty;
    }

    @Override
    public String toString() {
        return allCache ? "ALL(ttlMs=" + ttlMs + ")"
                : maxSize <= 0 ? "NONE"
                : "LRU(maxSize=" + maxSize + ", ttlMs=" + ttlMs + ", cacheEmpty=" + cacheEmpty + ")";
    }
}
