package com.alibaba.ververica.connectors.common.dim;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.async.AsyncFunction;
import org.apache.flink.streaming.api.functions.async.ResultFuture;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.AsyncTableFunction;
import org.apache.flink.table.functions.FunctionContext;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * The asynchronous lookup table function of a dimension table: each call looks up the rows of its
 * keys, given in lookup key order, through a {@link DimJoinFetcher} that is an {@link
 * AsyncFunction} from a key row to the rows found.
 */
public class AsyncLookupFunctionWrapper extends AsyncTableFunction<RowData> {

    private static final long serialVersionUID = 1L;

    private final DimJoinFetcher<RowData> fetcher;

    public <F extends DimJoinFetcher<RowData> & AsyncFunction<RowData, RowData>>
            AsyncLookupFunctionWrapper(F fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public void open(FunctionContext context) throws Exception {
        fetcher.open(new Configuration());
    }

    @SuppressWarnings("unchecked")
    public void eval(CompletableFuture<Collection<RowData>> future, Object... keys) throws Exception {
        ((AsyncFunction<RowData, RowData>) fetcher).asyncInvoke(GenericRowData.of(keys),
                new ResultFuture<RowData>() {
                    @Override
                    public void complete(Collection<RowData> rows) {
                        future.complete(rows);
                    }

                    @Override
                    public void completeExceptionally(Throwable error) {
                        future.completeExceptionally(error);
                    }
                });
    }

    @Override
    public void close() throws Exception {
        fetcher.close();
    }
}
