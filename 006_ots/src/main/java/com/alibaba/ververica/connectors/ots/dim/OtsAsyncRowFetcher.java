/*
 * Runs Flink async lookups that fetch one Tablestore row per input row, with a per-key cache in
 * front. The constructor rejects the cache-all strategy. asyncInvoke derives the key and answers
 * from the cache when it can. On a miss it sends a GetRowRequest through a lazily created async
 * client, and OtsAsyncCallback converts the response, fills the cache and completes the future.
 * closeConnection shuts the async client provider down after the base class closes its own
 * connection.
 */
package com.alibaba.ververica.connectors.ots.dim;

import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.exception.InvalidParamException;
import com.alibaba.ververica.connectors.ots.OtsAsyncClientProvider;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alicloud.openservices.tablestore.AsyncClient;
import com.alicloud.openservices.tablestore.TableStoreCallback;
import com.alicloud.openservices.tablestore.model.GetRowRequest;
import com.alicloud.openservices.tablestore.model.GetRowResponse;
import com.alicloud.openservices.tablestore.model.Row;

import java.util.Collections;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.async.AsyncFunction;
import org.apache.flink.streaming.api.functions.async.ResultFuture;
import org.apache.flink.table.connector.source.KeyGroupPruner;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtsAsyncRowFetcher extends OtsRowFetcher implements AsyncFunction<RowData, RowData> {

    private static final long serialVersionUID = 1L;
    
    private static final Logger LOG = LoggerFactory.getLogger(OtsAsyncRowFetcher.class);

    /**
     * Being transient, the provider is not serialized with the function. It stays null until
     * getAsyncClientProviderInstance creates it on the first cache miss, or until a test sets it.
     */
    private transient OtsAsyncClientProvider asyncProvider = null;

    public OtsAsyncRowFetcher(
            String sqlTableName,
            RowType rowType,
            String[] lookupKeys,
            CacheStrategy cacheStrategy,
            OtsConnectionParam otsConnectionParam,
            KeyGroupPruner<RowData> cachePartitioner
    ) {
        super(sqlTableName, rowType, lookupKeys, cacheStrategy, otsConnectionParam, cachePartitioner);
        LOG.info("OtsAsyncRowFetcher");
        // Cache-all is refused when the function is constructed, not when it is opened.
        if (cacheStrategy.isAllCache()) {
            throw new InvalidParamException("Ots AsyncRowFetcher can't use with cache all");
        }
    }

    @Override
    public void asyncInvoke(RowData row, ResultFuture<RowData> resultFuture) {
        GenericRowData key = getCacheIndexKeyValues(row);

        // A null key completes the lookup with an empty result without touching the cache or the
        // server.
        if (key == null) {
            resultFuture.complete(Collections.emptyList());
            return;
        }

        LOG.debug("Join Ots on an empty key of row: {}",row);

        // get row from cache
        RowData cachedRow = cache.get(key);
        if (cachedRow != null) {
            // A cached row with no fields is treated as a remembered miss and completes empty. The
            // callback caches NULL_ROWDATA for misses when empty caching is on.
            if (cachedRow.getArity() == 0) {
                resultFuture.complete(Collections.emptyList());
            } else {
                resultFuture.complete(Collections.singleton(cachedRow));
            }
            return;
        }

        // get row from async client
        LOG.debug("get row from cache failed, async get row{}...",row);
        GetRowRequest getRowRequest = new GetRowRequest();
        getRowRequest.setRowQueryCriteria(createCriteria(row));
        // The callback keeps the same key used for the cache lookup, so the result is cached under
        // that key.
        OtsAsyncCallback callback = new OtsAsyncCallback(resultFuture, key);
        AsyncClient asyncClient = getAsyncClientProviderInstance().getClient();
        asyncClient.getRow(getRowRequest, callback);
    }

    @Override
    public void openConnection(Configuration parameters) {
        super.openConnection(parameters);
    }

    @Override
    public void closeConnection() {
        super.closeConnection();
        try {
            // The provider may never have been created if every lookup hit the cache. Shutdown
            // errors are logged and swallowed so closing finishes.
            if (null != asyncProvider) {
                asyncProvider.shutdownAndSetNull();
            }
        } catch (Exception e) {
            LOG.warn("ignore exception when shutdown async client", e);
        }

    }

    @VisibleForTesting
    public void setAsyncClientProvider(OtsAsyncClientProvider asyncProvider) {
        this.asyncProvider = asyncProvider;
    }

    // pay attention to multi-thread safe
    @VisibleForTesting
    public synchronized OtsAsyncClientProvider getAsyncClientProviderInstance() {
        if (null == asyncProvider) {
            asyncProvider = createProvider();
        }
        return asyncProvider;
    }

    private OtsAsyncClientProvider createProvider() {
        // The provider is built from param, whose thread-pool and timeout settings are logged once
        // it is created.
        OtsAsyncClientProvider clientProvider = OtsAsyncClientProvider.create(param);
        LOG.info("Init OTS client successfully with configuration: callbackThreadPoolSize={}, ioThreadCount={}, connectionTimeoutMs={}, socketTimeoutMs={}", param.getCallbackThreadPoolSize(), param.getIoThreadCount(), param.getConnectionTimeoutMs(), param.getSocketTimeoutMs());
        return clientProvider;
    }

    private class OtsAsyncCallback implements TableStoreCallback<GetRowRequest, GetRowResponse> {

        private final ResultFuture<RowData> resultFuture;
        private final Object key;

        private OtsAsyncCallback(ResultFuture<RowData> resultFuture, GenericRowData key) {
            this.resultFuture = resultFuture;
            this.key = key;
        }

        @Override
        public void onCompleted(GetRowRequest req, GetRowResponse res) {
            try {
                Row responseRow = res.getRow();
                // A found row is converted, cached and emitted as the single result.
                if (responseRow != null) {
                    RowData rowData = responseRowToRowData(responseRow);
                    cache.put(key, rowData);
                    resultFuture.complete(Collections.singleton(rowData));
                } else {
                    // Without empty caching a miss is not remembered, so the next lookup of the
                    // same key goes to the server again.
                    if (cacheStrategy.isCacheEmpty()) {
                        cache.put(key, NULL_ROWDATA);
                    }
                    resultFuture.complete(Collections.emptyList());
                }
            } catch (Exception e) {
                // Conversion or cache errors fail this lookup's future instead of propagating out
                // of the client's callback.
                resultFuture.completeExceptionally(e);
            }
        }

        @Override
        public void onFailed(GetRowRequest req, Exception ex) {
            // Failed requests are not cached, so a later lookup of the same key queries the server
            // again.
            resultFuture.completeExceptionally(ex);
        }

    }
}
