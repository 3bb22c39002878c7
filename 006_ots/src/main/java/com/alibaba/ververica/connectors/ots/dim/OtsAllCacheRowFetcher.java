/*
 * Serves a Flink flatMap lookup from an in-memory copy of a whole Tablestore table instead of
 * querying per row. The constructor builds the reload settings from the connection properties and
 * registers a ReloadCacheRunner with the base class. Each run of that runner scans the table page
 * by page with the synchronous client. It keys every loaded row with the same
 * getCacheIndexKeyValues method that flatMap uses on input rows, then calls switchCache. flatMap
 * waits until allCacheHandler reports a finished load and then reads it under its read lock,
 * emitting at most one row per input. Errors left after retries are stored on allCacheHandler with
 * setException rather than thrown from the runner.
 */
package com.alibaba.ververica.connectors.ots.dim;

import com.alibaba.ververica.connectors.common.dim.DimOptions;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.common.dim.reload.SerializableRunnable;
import com.alibaba.ververica.connectors.common.util.DateUtil;
import com.alibaba.ververica.connectors.common.util.RetryUtils;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alicloud.openservices.tablestore.SyncClient;
import com.alicloud.openservices.tablestore.model.GetRangeRequest;
import com.alicloud.openservices.tablestore.model.GetRangeResponse;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyBuilder;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.RangeRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.connector.source.KeyGroupPruner;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.apache.flink.util.FlinkRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetch row from ots cache synchronously, and load data to cache asynchronously periods.
 */
public class OtsAllCacheRowFetcher extends OtsRowFetcher implements FlatMapFunction<RowData, RowData> {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(OtsAllCacheRowFetcher.class);

    public OtsAllCacheRowFetcher(
            String sqlTableName,
            RowType rowType,
            String[] lookupKeys,
            CacheStrategy cacheStrategy,
            OtsConnectionParam otsConnectionParam,
            KeyGroupPruner<RowData> cachePartitioner
    ) {
        super(sqlTableName, rowType, lookupKeys, cacheStrategy, otsConnectionParam, cachePartitioner);

        final Configuration properties = otsConnectionParam.getProperties();

        // config cache all reload runner
        String blackListRaw = properties.getString(DimOptions.CACHE_RELOAD_TIME_BLACKLIST);
        // The blacklist is a list of (start, end) long pairs. ReloadCacheRunner.call tests the
        // current epoch milliseconds against it before each reload.
        final List<Tuple2<Long, Long>> blacklist = DimOptions.parseTimeRangeBlacklist(blackListRaw);

        // reloadConf bundles the blacklist, the configured scan limit and the cache strategy's
        // TTL. The runner reads its timeRangeBlackList field on every run.
        this.reloadConf = new CacheAllReloadConf(
                blacklist,
                properties.getInteger(DimOptions.CACHE_SCAN_LIMIT),
                cacheStrategy.getTtlMs()
        );

        // The runner gets the Tablestore table name and retry count from param, not the SQL table
        // name passed in.
        this.setAllCacheReloadRunner(
                new ReloadCacheRunner(param.getTableName(), param.getRetryTimes()),
                reloadConf
        );
    }

    @Override
    public void flatMap(RowData rowData, Collector<RowData> collector) throws Exception {
        // The key is derived before waiting, with the same method cacheAll uses for loaded rows,
        // so both sides produce matching keys.
        Object key = getCacheIndexKeyValues(rowData);
        LOG.info("OtsRowFetcher cache all {}", key);
        // Wait until caching all finish
        while (!allCacheHandler.isLoadedOrThrowException()) {
            // Polls every 10 ms with no upper bound in this loop, blocking the task thread until
            // the first load completes or the handler reports a stored failure.
            Thread.sleep(10L);
        }

        // The lock is held only around get and released in finally, so an exception from get
        // cannot leave the read lock held.
        allCacheHandler.lock.readLock().lock();
        final RowData cachedRow;
        try {
            cachedRow = allCacheHandler.get(key);
        } finally {
            allCacheHandler.lock.readLock().unlock();
        }
        // A miss collects nothing, so each input row yields zero or one output row.
        if (cachedRow != null) {
            collector.collect(cachedRow);
        }
    }

    /**
     * Runnable for reload cache all of tablestore.
     */
    private class ReloadCacheRunner extends SerializableRunnable implements Callable<Void> {

        private static final long serialVersionUID = 1L;

        private final String tableName;

        /**
         * Number of attempts handed to RetryUtils.executeWithRetry in run.
         */
        private final int retryNum;

        private ReloadCacheRunner(String tableName, int retryNum) {
            this.tableName = tableName;
            this.retryNum = retryNum;
        }

        @Override
        public Void call() throws Exception {
            // check if is in time blacklist, and need to reload now.
            long currentTime = System.currentTimeMillis();
            // Inside a blacklisted time range a reload is skipped, except when nothing has been
            // loaded yet, so the first load always happens.
            if (DateUtil.isTimeInRange(reloadConf.timeRangeBlackList, currentTime)) {

                if (!allCacheHandler.isLoaded()) {
                    LOG.info("Current time {} is in reload black list, but this is the first time to load cache, so still load.", currentTime);
                } else {
                    // not reload
                    LOG.info("Current time {} is in reload black list, so try to reload cache next time.", currentTime);
                    // Returning here skips initialize and switchCache, so the previously loaded
                    // data stays in use.
                    return null;
                }
            }
            LOG.info("Reloading all data from tablestore '{}' ...", tableName);

            // Prepare the cache handler for a fresh load
            allCacheHandler.initialize();
            // nanoTime is used only for the elapsed time. For example, 2,500,000,000 ns divided by
            // 1,000,000 is logged as 2500 ms.
            final long startTime = System.nanoTime();

            String fieldStr = String.join("|", fieldNames);
            LOG.info("RowDataTypeInfo.getFieldNames():{}", fieldStr);
            String pkStr = primaryKeyList.stream().map(ColumnInfo::getFieldName).collect(Collectors.joining("|"));
            LOG.info("primaryKeyList:{}", pkStr);

            // load all data into cache
            SyncClient client = getSyncClientProviderInstance().getClient();
            // If cacheAll throws, the exception leaves call before switchCache, so the retry in
            // run starts again from initialize.
            cacheAll(client, tableName, primaryKeyList);

            final long endTime = System.nanoTime();
            // cacheRowSum is a static field of OtsRowFetcher that cacheAll only adds to. The
            // logged value is therefore a running total over all loads, not this load's row count.
            LOG.info("loaded rows from tablestore '{}' into cache, used {}ms,cache row sum {}.", tableName, (endTime - startTime) / 1000000, OtsRowFetcher.cacheRowSum);
            // Switching happens only after every page has been scanned and put.
            allCacheHandler.switchCache();
            return null;
        }

        /**
         * Runs the reload with retries and records a final failure on the cache handler.
         */
        public void run() {
            try {
                // This object is itself the Callable, so each retry reruns the whole call,
                // including the blacklist check and a fresh initialize.
                RetryUtils.executeWithRetry(this, retryNum, param.getRetryIntervalMs(), false);
            } catch (Throwable t) {
                // ignore exception. The scheduled thread pool will stop if any exception is thrown.
                FlinkRuntimeException e = new FlinkRuntimeException("Error happens in reload thread.", t);
                LOG.warn("Error happens when scanning all data from tablestore.", e);
                // The wrapped error is recorded on the shared handler rather than rethrown, and
                // run then returns normally.
                allCacheHandler.setException(e);
            }
        }

        // Scans the whole table page by page with RangeRowQueryCriteria and puts every row into the cache.
        private void cacheAll(
                SyncClient client, String tableName,
                List<ColumnInfo> primaryKeyInfoList
        ) throws Exception {

            // List of primary key names
            ArrayList<String> primaryKeyNameList = new ArrayList<>();
            for (ColumnInfo columnInfo : primaryKeyInfoList) {
                primaryKeyNameList.add(columnInfo.getFieldName());
            }
            // A single criteria object is reused across pages; only its inclusive start key
            // changes between requests.
            RangeRowQueryCriteria rangeRowQueryCriteria = new RangeRowQueryCriteria(tableName);
            // Set the starting point of pagination.
            PrimaryKeyValue startId = PrimaryKeyValue.INF_MIN;
            PrimaryKeyValue endId = PrimaryKeyValue.INF_MAX;
            // set start of range
            PrimaryKeyBuilder primaryKeyBuilderBegin = PrimaryKeyBuilder.createPrimaryKeyBuilder();
            // set end of range
            PrimaryKeyBuilder primaryKeyBuilderEnd = PrimaryKeyBuilder.createPrimaryKeyBuilder();
            // every primary key column spans from INF_MIN to INF_MAX
            for (String primaryKeyName : primaryKeyNameList) {
                primaryKeyBuilderBegin.addPrimaryKeyColumn(primaryKeyName, startId);
                primaryKeyBuilderEnd.addPrimaryKeyColumn(primaryKeyName, endId);
            }
            // Each primary key column gets INF_MIN in the start key and INF_MAX in the end key, so
            // the range covers the whole table. For example, with key columns id and ts the range
            // runs from (INF_MIN, INF_MIN) inclusive to (INF_MAX, INF_MAX) exclusive.
            PrimaryKey startPrimaryKey = primaryKeyBuilderBegin.build();
            rangeRowQueryCriteria.setInclusiveStartPrimaryKey(startPrimaryKey);
            PrimaryKey endPrimaryKey = primaryKeyBuilderEnd.build();
            rangeRowQueryCriteria.setExclusiveEndPrimaryKey(endPrimaryKey);
            // You only need to return records of the latest version
            rangeRowQueryCriteria.setMaxVersions(1);

            // Counts rows across all pages of this load and is added to cacheRowSum once the scan
            // finishes.
            int count = 0;
            // Cycle the pagination query table
            while (true) {
                // A new request is built per page from the current criteria, so it carries the
                // start key set at the end of the previous page.
                GetRangeRequest getRangeRequest = new GetRangeRequest(rangeRowQueryCriteria);
                GetRangeResponse getRangeResponse = client.getRange(getRangeRequest);
                LOG.info("loading cache data(caching all)");
                List<Row> rowResults = getRangeResponse.getRows();
                count += rowResults.size();
                for (Row responseRow : rowResults) {
                    RowData resultRow = responseRowToRowData(responseRow);
                    // The cache key is built with the same method flatMap uses on input rows, from
                    // the loaded row's key columns put in lookup key order.
                    GenericRowData lookupKeyRow = new GenericRowData(lookupKeys.length);
                    for (ColumnInfo info : primaryKeyInfoList) {
                        // Each key column's value is read from its table position and written to
                        // its lookup-key slot. For example, with lookup keys [b, a], column a at
                        // table index 0 with lookup index 1 fills slot 1 of a two-field row.
                        lookupKeyRow.setField(info.getLookupKeyIndex(), safeGet(resultRow, info.getTableIndex(), info.getType()));
                    }
                    Object indexKeyValues = getCacheIndexKeyValues(lookupKeyRow);
                    allCacheHandler.put(indexKeyValues, resultRow);
                }

                // A null next start key means the server returned the last page. Otherwise the
                // next request resumes inclusively from the key it returned.
                if (getRangeResponse.getNextStartPrimaryKey() == null) {
                    break;
                } else {
                    // Set pagination query starting point
                    rangeRowQueryCriteria.setInclusiveStartPrimaryKey(getRangeResponse.getNextStartPrimaryKey());
                }
            }

            cacheRowSum += count;
        }
    }
}
