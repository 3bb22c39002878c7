package com.alibaba.ververica.connectors.common.dim;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.util.StringUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Options of dimension (lookup) tables. Keys are lowercase, so that they also match in connectors
 * that lowercase every option key before reading it; ContextUtil maps any spelling onto them.
 */
public class DimOptions {

    /** NONE, LRU or ALL. */
    public static final ConfigOption<String> CACHE_TYPE =
            ConfigOptions.key("cache".toLowerCase()).stringType().defaultValue("NONE");

    public static final ConfigOption<Long> MAX_CACHE_SIZE =
            ConfigOptions.key("cacheSize".toLowerCase()).longType().defaultValue(10000L);

    /** How long a cached row lives (LRU), or how often the whole table is reloaded (ALL). */
    public static final ConfigOption<Long> CACHE_TTL =
            ConfigOptions.key("cacheTTLMs".toLowerCase()).longType().defaultValue(Long.MAX_VALUE);

    /** Whether a key without a row is cached as absent. */
    public static final ConfigOption<Boolean> CACHE_EMPTY =
            ConfigOptions.key("cacheEmpty".toLowerCase()).booleanType().defaultValue(true);

    /** Time ranges in which the ALL cache is not reloaded, see {@link #parseTimeRangeBlacklist}. */
    public static final ConfigOption<String> CACHE_RELOAD_TIME_BLACKLIST =
            ConfigOptions.key("cacheReloadTimeBlackList".toLowerCase())
                    .stringType()
                    .noDefaultValue();

    public static final ConfigOption<Integer> CACHE_SCAN_LIMIT =
            ConfigOptions.key("cacheScanLimit".toLowerCase()).intType().defaultValue(100);

    /** Whether lookups run asynchronously. */
    public static final ConfigOption<Boolean> OPTIONAL_ASYNC =
            ConfigOptions.key("async").booleanType().defaultValue(false);

    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Parses "yyyy-MM-dd HH:mm -> yyyy-MM-dd HH:mm" ranges separated by commas into (start, end)
     * epoch milliseconds in the local time zone. Null or blank gives an empty list.
     */
    public static List<Tuple2<Long, Long>> parseTimeRangeBlacklist(String blacklist) {
        List<Tuple2<Long, Long>> ranges = new ArrayList<>();
        if (StringUtils.isNullOrWhitespaceOnly(blacklist)) {
            return ranges;
        }
        for (String range : blacklist.split(",")) {
            String[] startAndEnd = range.split("->");
            if (startAndEnd.length != 2) {
                throw new IllegalArgumentException(
                        "Time range must be like 'yyyy-MM-dd HH:mm -> yyyy-MM-dd HH:mm': " + range);
            }
            ranges.add(Tuple2.of(toMillis(startAndEnd[0]), toMillis(startAndEnd[1])));
        }
        return ranges;
    }

    private static long toMillis(String time) {
        return LocalDateTime.parse(time.trim(), TIME_FORMAT)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli();
    }
}
