package com.alibaba.ververica.connectors.common.dim;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.functions.TableFunction;
import org.apache.flink.util.Collector;

/**
 * The lookup table function of a dimension table: each call looks up the row of its keys, given
 * in lookup key order, through a {@link DimJoinFetcher} that flat-maps a key row to the rows found.
 */
public class LookupFunctionWrapper extends TableFunction<RowData> {

    private static final long serialVersionUID = 1L;

    private final DimJoinFetcher<RowData> fetcher;
    private transient Collector<RowData> collector;

    public <F extends DimJoinFetcher<RowData> & FlatMapFunction<RowData, RowData>>
            LookupFunctionWrapper(F fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public void open(FunctionContext context) throws Exception {
        fetcher.open(new Configuration());
        collector =
                new Collector<RowData>() {
                    @Override
                    public void collect(RowData row) {
                        LookupFunctionWrapper.this.collect(row);
                    }

                    @Override
                    public void close() {}
                };
    }

    @SuppressWarnings("unchecked")
    public void eval(Object... keys) throws Exception {
        ((FlatMapFunction<RowData, RowData>) fetcher).flatMap(GenericRowData.of(keys), collector);
    }

    @Override
    public void close() throws Exception {
        fetcher.close();
    }
}
