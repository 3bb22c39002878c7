package com.aliyun.odps.data;

/** Stand-in for the ODPS SDK's IntervalDayTime: an interval of seconds and nanoseconds. */
public class IntervalDayTime {

    private final long totalSeconds;
    private final int nanos;

    public IntervalDayTime(long totalSeconds, int nanos) {
        this.totalSeconds = totalSeconds;
        this.nanos = nanos;
    }

    public long getTotalSeconds() {
        return totalSeconds;
    }

    public int getNanos() {
        return nanos;
    }
}
