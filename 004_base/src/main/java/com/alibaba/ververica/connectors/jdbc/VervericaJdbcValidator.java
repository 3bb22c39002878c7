package com.alibaba.ververica.connectors.jdbc;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options of JDBC tables beside url, userName, password and tableName. */
public class VervericaJdbcValidator {

    /** How often a failed statement is tried again; at least 0. */
    public static final ConfigOption<Integer> MAX_RETRIES =
            ConfigOptions.key("maxRetryTimes").intType().defaultValue(3);

    /** How a lookup table caches rows: NONE, LRU or ALL. */
    public static final ConfigOption<String> LOOKUP_CACHE_STRATEGY =
            ConfigOptions.key("cache").stringType().defaultValue("NONE");

    /** The most rows an LRU cache holds; more than 0. */
    public static final ConfigOption<Long> LOOKUP_CACHE_MAX_ROWS =
            ConfigOptions.key("cacheSize").longType().defaultValue(10000L);

    /** How long a cached row lives, in milliseconds; at least 0. */
    public static final ConfigOption<Long> LOOKUP_CACHE_TTL =
            ConfigOptions.key("cacheTTLMs").longType().defaultValue(Long.MAX_VALUE);

    /** The most rows a sink buffers before it writes them; at least 0. */
    public static final ConfigOption<Integer> SINK_BUFFER_FLUSH_MAX_ROWS =
            ConfigOptions.key("batchSize").intType().defaultValue(50);

    /** How often a sink writes what it buffers, in milliseconds; at least 0. */
    public static final ConfigOption<Long> SINK_BUFFER_FLUSH_INTERVAL =
            ConfigOptions.key("flushIntervalMs").longType().defaultValue(1000L);
}
