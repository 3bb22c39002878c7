package com.alibaba.ververica.connectors.ots.sink;

/** Storage Type for the destination table. */
public enum StorageType {
    WIDE_COLUMN,

    TIMESERIES
}
