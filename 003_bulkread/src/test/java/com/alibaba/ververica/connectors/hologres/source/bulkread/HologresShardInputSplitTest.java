/*
 * Checks that a split built for shard 7 reports 7 as its split number, so split numbers equal
 * shard ids.
 */
package com.alibaba.ververica.connectors.hologres.source.bulkread;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Tests for {@link HologresShardInputSplit}. */
public class HologresShardInputSplitTest {

    @Test
    public void testSplitNumberIsShardId() {
        assertEquals(7, new HologresShardInputSplit(7).getSplitNumber());
    }
}
