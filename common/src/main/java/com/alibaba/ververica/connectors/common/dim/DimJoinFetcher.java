package com.alibaba.ververica.connectors.common.dim;

import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;

import org.apache.flink.api.common.functions.AbstractRichFunction;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.shaded.guava31.com.google.common.cache.CacheBuilder;
import org.apache.flink.table.types.logical.RowType;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Base of the functions that fetch the rows of a dimension table by their lookup keys, with the
 * cache that its {@link CacheStrategy} asks for. A subclass opens and closes its connection.
 *
 * @param <T> the type of the fetched rows
 */
public abstract class DimJoinFetcher<T> extends AbstractRichFunction {

    private static final long serialVersionUID = 1L;

    protected final String sqlTableName;
    protected final RowType dimRowType;
    protected final String[] lookupKeys;
    protected final CacheStrategy cacheStrategy;

    /** The rows looked up so far; caches nothing under the NONE strategy. */
    protected transient Cache<T> cache;

    protected DimJoinFetcher(
            String sqlTableName, RowType dimRowType, String[] lookupKeys, CacheStrategy cacheStrategy) {
        this.sqlTableName = sqlTableName;
        this.dimRowType = dimRowType;
        this.lookupKeys = lookupKeys;
        this.cacheStrategy = cacheStrategy;
    }

    /** Opens the connection to the external system. */
    public abstract void openConnection(Configuration parameters);

    public abstract void closeConnection();

    /** Whether the lookup keys are the table's primary key, so that a key has at most one row. */
    public abstract boolean hasPrimaryKey();

    @Override
    public void open(Configuration parameters) throws Exception {
        super.open(parameters);
        cache = new Cache<>(cacheStrategy);
        openConnection(parameters);
    }

    @Override
    public void close() throws Exception {
        super.close();
        closeConnection();
    }

    /** The index of the column name in names, or -1. */
    protected static int getColumnIndex(String name, String[] names) {
        return Arrays.asList(names).indexOf(name);
    }

    /** The rows cached by lookup key. */
    public static class Cache<T> {

        private final org.apache.flink.shaded.guava31.com.google.common.cache.Cache<Object, T>
                cache;

        Cache(CacheStrategy strategy) {
            if (strategy.isNoneCache()) {
                cache = null;
            } else {
                CacheBuilder<Object, Object> builder =
                        CacheBuilder.newBuilder().maximumSize(strategy.getMaxSize());
                cache =
                        strategy.isExpireAfterAccess()
                                ? builder.expireAfterAccess(strategy.getTtlMs(), TimeUnit.MILLISECONDS)
                                        .build()
                                : builder.expireAfterWrite(strategy.getTtlMs(), TimeUnit.MILLISECONDS)
                                        .build();
            }
        }

        /** The cached row of the key, or null. */
        public T get(Object key) {
            return cache == null ? null : cache.getIfPresent(key);
        }

        public void put(Object key, T value) {
            if (cache != null) {
                cache.put(key, value);
            }
        }
    }
}
