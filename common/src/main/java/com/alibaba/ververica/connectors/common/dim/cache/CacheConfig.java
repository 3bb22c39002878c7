package com.alibaba.ververica.connectors.common.dim.cache;

import org.apache.flink.api.java.tuple.Tuple2;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/** A cache strategy with the reload settings of a dimension table. */
public class CacheConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CacheStrategy cacheStrategy;
    private final List<Tuple2<Long, Long>> timeRangeBlacklist;
    private final int scanLimit;

    public CacheConfig(CacheStrategy cacheStrategy) {
        this(cacheStrategy, Collections.emptyList(), 0);
    }

    public CacheConfig(
            CacheStrategy cacheStrategy,
            List<Tuple2<Long, Long>> timeRangeBlacklist,
            int scanLimit) {
        this.cacheStrategy = cacheStrategy;
        this.timeRangeBlacklist = timeRangeBlacklist;
        this.scanLimit = scanLimit;
    }

    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }
}
