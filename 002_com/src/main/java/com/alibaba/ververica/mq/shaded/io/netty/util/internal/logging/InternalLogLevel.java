package com.alibaba.ververica.mq.shaded.io.netty.util.internal.logging;

/**
 * InternalLogger 如何打log分级
 */
public enum InternalLogLevel {
    /**
     * 非常详细
     */
    TRACE,
    /**
     * debug
     */
    DEBUG,
    /**
     * information
     */
    INFO,
    /**
     * warn
     */
    WARN,
    /**
     * error
     */
    ERROR
}
