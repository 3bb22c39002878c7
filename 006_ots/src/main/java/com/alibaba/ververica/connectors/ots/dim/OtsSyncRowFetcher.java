/*
 * Runs the dimension lookup synchronously as a FlatMapFunction: each input row is turned into a
 * cache key, and a cache hit is emitted without a remote call. On a miss the row is fetched from
 * Tablestore with retries, converted through the base class, cached and emitted. A key with no
 * remote row emits nothing and, when the cache strategy caches empty results, is remembered with
 * the zero-arity marker.
 */
package com.alibaba.ververica.connectors.ots.dim;

import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.util.RetryUtils;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alicloud.openservices.tablestore.model.GetRowRequest;
import com.alicloud.openservices.tablestore.model.GetRowResponse;
import com.alicloud.openservices.tablestore.model.Row;
import com.alicloud.openservices.tablestore.model.SingleRowQueryCriteria;

import java.util.concurrent.Callable;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.table.connector.source.KeyGroupPruner;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Use the synchronous method to obtain the data and wrap it into Flink internal RowData. */
public class OtsSyncRowFetcher extends OtsRowFetcher
        implements FlatMapFunction<RowData, RowData> {
    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(OtsSyncRowFetcher.class);

    public OtsSyncRowFetcher(
            String sqlTableName,
            RowType rowType,
            String[] lookupKeys,
            CacheStrategy cacheStrategy,
            OtsConnectionParam otsConnectionParam,
            KeyGroupPruner<RowData> cachePartitioner) {
        super(sqlTableName, rowType, lookupKeys, cacheStrategy, otsConnectionParam, cachePartitioner);
        LOG.info("OtsSyncRowFetchercacheStrategy{}",cacheStrategy);
    }

    @Override
    public void flatMap(RowData rowData, Collector<RowData> collector) throws Exception {
        RowData cachedRow,resultRow;
        Object indexKeyValues = getCacheIndexKeyValues(rowData);
        LOG.info("OtsCacheRowFetcherlru{}",indexKeyValues);
        // A cached row of arity 0 is the missing-key marker: nothing is emitted and the table is
        // not queried again.
        cachedRow = cache.get(indexKeyValues);
        if (null != cachedRow) {
            if (cachedRow.getArity() > 0) {
                collector.collect(cachedRow);
            }
        } else {
            SingleRowQueryCriteria criteria = createCriteria(rowData);
            // Retries use the count and interval from the connection parameters.
            GetRowResponse getRowResponse = getOtsRowWithRetry(criteria);
            Row responseRow = getRowResponse.getRow();
            if (null != responseRow) {
                resultRow = responseRowToRowData(responseRow);
                cache.put(indexKeyValues, resultRow);
                collector.collect(resultRow);
            } else if(cacheStrategy.isCacheEmpty()){
                cache.put(indexKeyValues, NULL_ROWDATA);
            }
        }
    }

    public GetRowResponse getOtsRowWithRetry(SingleRowQueryCriteria criteria) throws Exception {

        try {
            // Each attempt builds a fresh request and goes through getSyncClientProviderInstance,
            // so the client is created on the first attempt if it does not exist yet.
            Callable <GetRowResponse> task =()-> {
                GetRowRequest getRowRequest = new GetRowRequest(criteria);
                    return getSyncClientProviderInstance().getClient().getRow(getRowRequest);
                };
            return RetryUtils.executeWithRetry(task, param.getRetryTimes(), param.getRetryIntervalMs(), false);
        } catch (Exception e) {
            // The failure that remains after the retries is logged and rethrown, so the flatMap
            // call fails with it.
            LOG.error("get row response failed");
            throw e;
        }

    }
}
