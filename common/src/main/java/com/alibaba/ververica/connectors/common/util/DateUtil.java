package com.alibaba.ververica.connectors.common.util;

import org.apache.flink.api.java.tuple.Tuple2;

import java.util.List;

/** Time helpers. */
public class DateUtil {

    /** Whether the time lies in one of the (start, end) ranges, both ends included. */
    public static boolean isTimeInRange(List<Tuple2<Long, Long>> ranges, long timeMs) {
        for (Tuple2<Long, Long> range : ranges) {
            if (range.f0 <= timeMs && timeMs <= range.f1) {
                return true;
            }
        }
        return false;
    }
}
