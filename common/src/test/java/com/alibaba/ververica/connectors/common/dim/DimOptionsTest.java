/*
 * Checks that DimOptions.parseTimeRangeBlacklist turns a comma-separated list of "start -> end"
 * ranges into pairs of epoch milliseconds. It also checks that DateUtil.isTimeInRange counts both
 * ends of a range as inside.
 */
package com.alibaba.ververica.connectors.common.dim;

import com.alibaba.ververica.connectors.common.util.DateUtil;

import org.apache.flink.api.java.tuple.Tuple2;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The reload blacklist of the ALL cache: its parsing and the check against the current time. */
public class DimOptionsTest {

    @Test
    public void testBlacklistRanges() {
        assertTrue(DimOptions.parseTimeRangeBlacklist(null).isEmpty());
        assertTrue(DimOptions.parseTimeRangeBlacklist(" ").isEmpty());

        // Spaces around the arrow are optional, as the second range shows.
        List<Tuple2<Long, Long>> ranges = DimOptions.parseTimeRangeBlacklist(
                "2026-12-17 10:00 -> 2026-12-17 11:30, 2026-12-18 00:00->2026-12-18 00:05");
        assertEquals(2, ranges.size());
        long start = millis(LocalDateTime.of(2026, 12, 17, 10, 0));
        // The first range spans 90 minutes, so its end is start plus 5,400,000 ms. The expected
        // values are built in the JVM's default zone, so the parser must use that zone too.
        assertEquals(Tuple2.of(start, start + 90 * 60_000L), ranges.get(0));

        assertTrue(DateUtil.isTimeInRange(ranges, start));
        assertTrue(DateUtil.isTimeInRange(ranges, start + 90 * 60_000L));
        assertTrue(DateUtil.isTimeInRange(ranges, millis(LocalDateTime.of(2026, 12, 18, 0, 3))));
        // One millisecond before the start is outside, and so is a time between the two ranges.
        assertFalse(DateUtil.isTimeInRange(ranges, start - 1));
        assertFalse(DateUtil.isTimeInRange(ranges, millis(LocalDateTime.of(2026, 12, 17, 12, 0))));

        try {
            DimOptions.parseTimeRangeBlacklist("2026-12-17 10:00");
            fail("a range without its end must be rejected");
        } catch (IllegalArgumentException e) {
            // The error message must quote the text that could not be parsed.
            assertTrue(e.getMessage().contains("2026-12-17 10:00"));
        }
    }

    private static long millis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
