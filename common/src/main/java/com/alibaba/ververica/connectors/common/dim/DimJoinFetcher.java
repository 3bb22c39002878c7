package com.alibaba.ververica.connectors.common.dim;

import com.alibaba.ververica.connectors.common.dim.cache.AllCacheHandler;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.common.dim.reload.SerializableRunnable;

import org.apache.flink.api.common.functions.AbstractRichFunction;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.shaded.guava31.com.google.common.cache.CacheBuilder;
import org.apache.flink.table.connector.source.KeyGroupPruner;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Base of the functions that fetch the rows of a dimension table by their lookup keys, with the
 * cache that its {@link CacheStrategy} asks for. A subclass opens and closes its connection; one
 * that caches the whole table sets a reload runner, which then loads the table right after the
 * connection opens and again at the strategy's interval.
 *
 * @param <T> the type of the fetched rows
 */
public abstract class DimJoinFetcher<T> extends AbstractRichFunction {

    private static final long serialVersionUID = 1L;

    protected final String sqlTableName;
    protected final RowType dimRowType;
    protected final String[] lookupKeys;
    protected final CacheStrategy cacheStrategy;

    /** When the whole table is loaded again, for the ALL strategy. */
    protected CacheAllReloadConf reloadConf;

    /** The rows looked up so far; caches nothing under the NONE and ALL strategies. */
    protected transient Cache<T> cache;

    /** The whole table, under the ALL strategy. */
    protected transient AllCacheHandler<T> allCacheHandler;

    private SerializableRunnable reloadRunner;
    private transient ScheduledExecutorService reloadExecutor;

    protected DimJoinFetcher(
            String sqlTableName, RowType dimRowType, String[] lookupKeys, CacheStrategy cacheStrategy) {
        this(sqlTableName, dimRowType, lookupKeys, cacheStrategy, null);
    }

    /**
     * The pruner is handed over by a planner that prunes the keys a task looks up; Apache Flink's
     * planner hands none over, so it is not used.
     */
    protected DimJoinFetcher(
            String sqlTableName,
            RowType dimRowType,
            String[] lookupKeys,
            CacheStrategy cacheStrategy,
            KeyGroupPruner<RowData> keyGroupPruner) {
        this.sqlTableName = sqlTableName;
        this.dimRowType = dimRowType;
        this.lookupKeys = lookupKeys;
        this.cacheStrategy = cacheStrategy;
    }

    /** Sets what loads the whole table into {@link #allCacheHandler}, and when. */
    protected void setAllCacheReloadRunner(SerializableRunnable runner, CacheAllReloadConf conf) {
        this.reloadRunner = runner;
        this.reloadConf = conf;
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
        if (reloadRunner != null) {
            allCacheHandler = new AllCacheHandler<>();
            reloadExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "reload-" + sqlTableName);
                thread.setDaemon(true);
                return thread;
            });
            reloadExecutor.scheduleWithFixedDelay(reloadRunner, 0, reloadConf.ttlMs, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void close() throws Exception {
        super.close();
        if (reloadExecutor != null) {
            reloadExecutor.shutdownNow();
        }
        closeConnection();
    }

    /** The index of the column name in names, or -1. */
    protected static int getColumnIndex(String name, String[] names) {
        return Arrays.asList(names).indexOf(name);
    }

    /** The internal value of the field at pos of the row, or null. */
    protected Object safeGet(RowData row, int pos, LogicalType type) {
        return RowData.createFieldGetter(type, pos).getFieldOrNull(row);
    }

    /** The rows cached by lookup key. */
    public static class Cache<T> {

        private final org.apache.flink.shaded.guava31.com.google.common.cache.Cache<Object, T>
                cache;

        Cache(CacheStrategy strategy) {
            if (strategy.getMaxSize() <= 0) {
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
