package com.alibaba.ververica.connectors.common.dim.reload;

import org.apache.flink.api.java.tuple.Tuple2;

import java.io.Serializable;
import java.util.List;

/** When a cache of a whole dimension table is reloaded. */
public class CacheAllReloadConf implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Time ranges, in epoch milliseconds, in which the table is not reloaded. */
    public final List<Tuple2<Long, Long>> timeRangeBlackList;

    /** Milliseconds from the end of one load to the start of the next. */
    public final long ttlMs;

    public CacheAllReloadConf(List<Tuple2<Long, Long>> timeRangeBlackList, int scanLimit, long ttlMs) {
        this.timeRangeBlackList = timeRangeBlackList;
        this.ttlMs = ttlMs;
    }
}
