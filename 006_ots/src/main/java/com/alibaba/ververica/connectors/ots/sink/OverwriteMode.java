package com.alibaba.ververica.connectors.ots.sink;

/** Mode for overwriting rows in the destination table. */
public enum OverwriteMode {
    PUT,
    UPDATE,
}
