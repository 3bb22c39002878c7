package com.alibaba.ververica.connectors.ots.source;

/** The strategy of retry. */
public enum RetryStrategy {
    /**
     * Chosen by the retry strategy option and stored in OtsConnectionParam.
     */
    COUNT,
    TIME
}
