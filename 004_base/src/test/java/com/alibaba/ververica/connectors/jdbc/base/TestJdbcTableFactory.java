/*
 * Builds Flink table sources and sinks on Apache's JDBC connector from table options. Each create
 * method first runs validated, which lets Flink's factory helper reject missing or unknown keys
 * and checks the retry count. It then applies its own range checks, and only after that builds
 * connection options from url, tableName, userName and password. The source may get an LRU lookup
 * cache; the sink gets batching and retry settings. Both are anonymous subclasses that only change
 * the summary string, and each rejected value ends in a ValidationException with a short message.
 */
package com.alibaba.ververica.connectors.jdbc.base;

import com.alibaba.ververica.connectors.jdbc.VervericaJdbcValidator;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.connector.jdbc.JdbcExecutionOptions;
import org.apache.flink.connector.jdbc.internal.options.InternalJdbcConnectionOptions;
import org.apache.flink.connector.jdbc.internal.options.JdbcDmlOptions;
import org.apache.flink.connector.jdbc.internal.options.JdbcReadOptions;
import org.apache.flink.connector.jdbc.table.JdbcDynamicTableSink;
import org.apache.flink.connector.jdbc.table.JdbcDynamicTableSource;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.lookup.cache.DefaultLookupCache;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.types.DataType;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.alibaba.ververica.connectors.jdbc.VervericaJdbcValidator.LOOKUP_CACHE_MAX_ROWS;
import static com.alibaba.ververica.connectors.jdbc.VervericaJdbcValidator.LOOKUP_CACHE_STRATEGY;
import static com.alibaba.ververica.connectors.jdbc.VervericaJdbcValidator.LOOKUP_CACHE_TTL;
import static com.alibaba.ververica.connectors.jdbc.VervericaJdbcValidator.MAX_RETRIES;
import static com.alibaba.ververica.connectors.jdbc.VervericaJdbcValidator.SINK_BUFFER_FLUSH_INTERVAL;
import static com.alibaba.ververica.connectors.jdbc.VervericaJdbcValidator.SINK_BUFFER_FLUSH_MAX_ROWS;

/**
 * The smallest JDBC table factory, as a JDBC connector hands one to {@link
 * JdbcTableFactoryTestBase}: {@link VervericaJdbcValidator}'s options over Apache's JDBC source
 * and sink.
 */
public class TestJdbcTableFactory implements DynamicTableSourceFactory, DynamicTableSinkFactory {

    /**
     * Matched against a table's connector option; JdbcTableFactoryTest also hands it to its base
     * class.
     */
    static final String IDENTIFIER = "test-jdbc";

    /**
     * Only url and tableName are required. An unset userName or password reads as null from the
     * options and is passed on as null.
     */
    private static final ConfigOption<String> URL =
            ConfigOptions.key("url").stringType().noDefaultValue();
    private static final ConfigOption<String> USER_NAME =
            ConfigOptions.key("userName").stringType().noDefaultValue();
    private static final ConfigOption<String> PASSWORD =
            ConfigOptions.key("password").stringType().noDefaultValue();
    private static final ConfigOption<String> TABLE_NAME =
            ConfigOptions.key("tableName").stringType().noDefaultValue();

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // If either key is missing, helper.validate fails before any of this class's own checks
        // run.
        return new HashSet<>(Arrays.asList(URL, TABLE_NAME));
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        // Any key outside this set and the required set is rejected by helper.validate, so a new
        // option must be listed here to be accepted at all.
        return new HashSet<>(Arrays.asList(USER_NAME, PASSWORD, MAX_RETRIES,
                LOOKUP_CACHE_STRATEGY, LOOKUP_CACHE_MAX_ROWS, LOOKUP_CACHE_TTL,
                SINK_BUFFER_FLUSH_MAX_ROWS, SINK_BUFFER_FLUSH_INTERVAL));
    }

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        ReadableConfig options = validated(context);
        String cache = options.get(LOOKUP_CACHE_STRATEGY);
        // The match uses String.equals, so it is case-sensitive and lru is rejected.
        check(Arrays.asList("NONE", "LRU", "ALL").contains(cache), "cache must be NONE, LRU or ALL");
        // cacheSize is checked only for LRU, so with NONE or ALL a size of 0 passes.
        check(!cache.equals("LRU") || options.get(LOOKUP_CACHE_MAX_ROWS) > 0,
                "cacheSize must be positive");
        // The default of Long.MAX_VALUE ms passes this check and becomes the cache's expiry
        // duration.
        check(options.get(LOOKUP_CACHE_TTL) >= 0, "cacheTTLMs must not be negative");
        // Read options stay at the builder's defaults. Only LRU builds a cache, capped at
        // cacheSize rows, with each row expiring cacheTTLMs after it is written. NONE and ALL both
        // pass null as the cache.
        return new JdbcDynamicTableSource(
                connection(options),
                JdbcReadOptions.builder().build(),
                options.get(MAX_RETRIES),
                cache.equals("LRU")
                        ? DefaultLookupCache.newBuilder()
                                .maximumSize(options.get(LOOKUP_CACHE_MAX_ROWS))
                                .expireAfterWrite(Duration.ofMillis(options.get(LOOKUP_CACHE_TTL)))
                                .build()
                        : null,
                context.getPhysicalRowDataType()) {
            // Plans show JDBC:test-jdbc instead of the parent's summary, which tells this
            // factory's tables apart.
            @Override
            public String asSummaryString() {
                return "JDBC:" + IDENTIFIER;
            }
        };
    }

    @Override
    public DynamicTableSink createDynamicTableSink(Context context) {
        ReadableConfig options = validated(context);
        // Zero passes both checks; only negative values fail.
        check(options.get(SINK_BUFFER_FLUSH_MAX_ROWS) >= 0, "batchSize must not be negative");
        check(options.get(SINK_BUFFER_FLUSH_INTERVAL) >= 0, "flushIntervalMs must not be negative");
        // Built once so the DML options below reuse the dialect that the connection options chose
        // for the url.
        InternalJdbcConnectionOptions connection = connection(options);
        // Field names come from the physical row type in declaration order. Batch size, flush
        // interval and retries come straight from the validated options.
        return new JdbcDynamicTableSink(
                connection,
                JdbcExecutionOptions.builder()
                        .withBatchSize(options.get(SINK_BUFFER_FLUSH_MAX_ROWS))
                        .withBatchIntervalMs(options.get(SINK_BUFFER_FLUSH_INTERVAL))
                        .withMaxRetries(options.get(MAX_RETRIES))
                        .build(),
                JdbcDmlOptions.builder()
                        .withTableName(options.get(TABLE_NAME))
                        .withDialect(connection.getDialect())
                        .withFieldNames(DataType.getFieldNames(context.getPhysicalRowDataType())
                                .toArray(new String[0]))
                        .build(),
                context.getPhysicalRowDataType()) {
            @Override
            public String asSummaryString() {
                return "JDBC:" + IDENTIFIER;
            }
        };
    }

    /**
     * Shared by source and sink, so both reject unknown keys and a negative maxRetryTimes the same
     * way; the default of 3 passes.
     */
    private ReadableConfig validated(Context context) {
        FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        helper.validate();
        check(helper.getOptions().get(MAX_RETRIES) >= 0, "maxRetryTimes must not be negative");
        return helper.getOptions();
    }

    /** Apache's options for the url; a url that no dialect accepts fails here. */
    private static InternalJdbcConnectionOptions connection(ReadableConfig options) {
        return InternalJdbcConnectionOptions.builder()
                .setDBUrl(options.get(URL))
                .setTableName(options.get(TABLE_NAME))
                .setUsername(options.get(USER_NAME))
                .setPassword(options.get(PASSWORD))
                .build();
    }

    /**
     * Throws the same exception type that Flink's option validation throws, so callers see one
     * kind of failure for every bad option.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new ValidationException(message);
        }
    }
}
