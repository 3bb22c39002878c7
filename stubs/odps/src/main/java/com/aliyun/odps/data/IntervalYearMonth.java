package com.aliyun.odps.data;

/** Stand-in for the ODPS SDK's IntervalYearMonth: an interval of years and months. */
public class IntervalYearMonth {

    private final int totalMonths;

    public IntervalYearMonth(int totalMonths) {
        this.totalMonths = totalMonths;
    }

    public int getTotalMonths() {
        return totalMonths;
    }

    public int getYears() {
        return totalMonths / 12;
    }

    public int getMonths() {
        return totalMonths % 12;
    }
}
