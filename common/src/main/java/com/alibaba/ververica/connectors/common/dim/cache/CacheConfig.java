package com.alibaba.ververica.connectors.common.dim.cache;

import org.apache.flink.api.java.tuple.Tuple2;

import java.io.Serializable;
import java.util.List;

/**
 * The cache strategy of a dimension table. The reload blacklist and scan limit concern a cache of
 * the whole table, whose fetcher reads them from the table's options.
 */
public class CacheConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CacheStrategy cacheStrategy;

    public CacheConfig(CacheStrategy cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
    }

    public CacheConfig(
            CacheStrategy cacheStrategy,
            List<Tuple2<Long, Long>> timeRangeBlacklist,
            int scanLimit) {
        this(cacheStrategy);
    }

    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }
}
