package com.alibaba.ververica.connectors.common.dim.cache;

import java.io.Serializable;

/** How a dimension table fetcher caches the rows it looked up. */
public class CacheStrategy implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long maxSize;
    private final long ttlMs;
    private final boolean expireAfterAccess;
    private final boolean cacheEmpty;

    private CacheStrategy(
            long maxSize, long ttlMs, boolean expireAfterAccess, boolean cacheEmpty) {
        this.maxSize = maxSize;
        this.ttlMs = ttlMs;
        this.expireAfterAccess = expireAfterAccess;
        this.cacheEmpty = cacheEmpty;
    }

    /** No cache: every lookup goes to the external system. */
    public static CacheStrategy none() {
        return new CacheStrategy(0, 0, false, false);
    }

    /**
     * At most maxSize rows, least recently used evicted first; a row expires ttlMs after it was
     * written, or after it was last read when expireAfterAccess is set.
     */
    public static CacheStrategy lru(
            long maxSize, long ttlMs, boolean expireAfterAccess, boolean cacheEmpty) {
        return new CacheStrategy(maxSize, ttlMs, expireAfterAccess, cacheEmpty);
    }

    public boolean isNoneCache() {
        return maxSize <= 0;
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
}
