package com.alibaba.ons.open.trace.core.common;

/** Stand-in for the ONS client's OnsTraceDispatcherType: whose traces a dispatcher sends. */
public enum OnsTraceDispatcherType {
    PRODUCER,
    CONSUMER
}
