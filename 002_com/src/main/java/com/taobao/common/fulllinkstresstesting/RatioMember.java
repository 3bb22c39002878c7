package com.taobao.common.fulllinkstresstesting;

import java.util.concurrent.atomic.AtomicInteger;

/** The pass ratio of a key, in percent, and a counter that goes round 0..99 to take exactly that share. */
public class RatioMember {

    private final String key;
    private final int ratio;
    private final AtomicInteger counter = new AtomicInteger();

    public RatioMember(String key, int ratio) {
        this.key = key;
        this.ratio = ratio;
    }

    public int getRatio() {
        return ratio;
    }

    /** The next value of 0, 1, ..., 99, 0, ... */
    public int nextValue() {
        return Math.floorMod(counter.getAndIncrement(), 100);
    }

    @Override
    public String toString() {
        return key + ":" + ratio;
    }
}
