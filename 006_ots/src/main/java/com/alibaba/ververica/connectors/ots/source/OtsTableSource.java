/*
 * Exposes an OTS table to Flink SQL both as a dimension table for lookup joins and as an unbounded
 * insert-only scan source. The planner may push a key group pruner and a list of metadata columns
 * into it before asking for a runtime provider. Lookups go to an async, all-cache or sync row
 * fetcher, and each gets the same lookup keys, cache strategy, parameters and pruner. Scans build
 * an OtsSource over the physical columns plus the chosen metadata keys. copy() carries the
 * pushed-down state along so planner copies behave the same.
 */
package com.alibaba.ververica.connectors.ots.source;

import com.alibaba.ververica.connectors.common.dim.AsyncLookupFunctionWrapper;
import com.alibaba.ververica.connectors.common.dim.DimOptions;
import com.alibaba.ververica.connectors.common.dim.LookupFunctionWrapper;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.ots.OtsMetadata;
import com.alibaba.ververica.connectors.ots.dim.OtsAllCacheRowFetcher;
import com.alibaba.ververica.connectors.ots.dim.OtsAsyncRowFetcher;
import com.alibaba.ververica.connectors.ots.dim.OtsSyncRowFetcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.flink.api.connector.source.Source;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.source.AsyncTableFunctionProvider;
import org.apache.flink.table.connector.source.KeyGroupPruner;
import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.SourceProvider;
import org.apache.flink.table.connector.source.TableFunctionProvider;
import org.apache.flink.table.connector.source.abilities.SupportsKeyGroupPrune;
import org.apache.flink.table.connector.source.abilities.SupportsReadingMetadata;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.AsyncTableFunction;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;

/** OTS table source. */
public class OtsTableSource
        implements LookupTableSource,
                ScanTableSource,
                SupportsKeyGroupPrune<RowData>,
                SupportsReadingMetadata {

    private String sqlTableName;
    private TableSchema tableSchema;
    private RowType rowType;
    private OtsConnectionParam param;
    private CacheStrategy cacheStrategy;

    /**
     * Stays null until the planner calls applyKeyGroupPruner, and is passed as-is, null or not, to
     * whichever row fetcher is built.
     */
    private KeyGroupPruner<RowData> cachePartitioner;

    /**
     * Starts empty and is replaced by applyReadableMetadata; OtsSource passes it to
     * StreamRecordParser.
     */
    private List<String> metadataKeys;

    public OtsTableSource(
            String sqlTableName,
            TableSchema tableSchema,
            RowType rowType,
            OtsConnectionParam param,
            CacheStrategy cacheStrategy) {
        // Validates at construction, so a missing instance, table or endpoint fails when the table
        // source is created, and again on every copy().
        param.check();
        this.sqlTableName = sqlTableName;
        this.tableSchema = tableSchema;
        this.rowType = rowType;
        this.param = param;
        this.cacheStrategy = cacheStrategy;
        this.metadataKeys = new ArrayList<>();
    }

    @Override
    public OtsTableSource copy() {
        // Goes through the public constructor, which runs param.check() again and creates a new
        // empty metadata list, so the keys must be added back below.
        OtsTableSource copy = new OtsTableSource(
                this.sqlTableName, this.tableSchema, this.rowType, this.param, this.cacheStrategy);
        // the copy keeps what the planner applied: the metadata keys and the key group pruner
        copy.metadataKeys.addAll(this.metadataKeys);
        copy.cachePartitioner = this.cachePartitioner;
        return copy;
    }

    @Override
    public String asSummaryString() {
        return "OTS-Source-" + sqlTableName;
    }

    @Override
    public LookupRuntimeProvider getLookupRuntimeProvider(LookupContext lookupContext) {
        // getKeys() returns one index path per lookup key, and only the first index is used,
        // meaning a top-level field. With fields [id, name, age] and keys {{2},{0}}, lookupKeys
        // becomes [age, id].
        String[] lookupKeys = new String[lookupContext.getKeys().length];
        for (int i = 0; i < lookupKeys.length; i++) {
            lookupKeys[i] = rowType.getFieldNames().get(lookupContext.getKeys()[i][0]);
        }
        // The async option is checked first, so an all-cache strategy still gets the async fetcher
        // when async is turned on.
        if (param.getProperties().get(DimOptions.OPTIONAL_ASYNC)) {
            AsyncTableFunction<RowData> lookupFunc =
                            new AsyncLookupFunctionWrapper(
                                    new OtsAsyncRowFetcher(
                                            sqlTableName,
                                            rowType,
                                            lookupKeys,
                                            cacheStrategy,
                                            param,
                                            cachePartitioner));
            return AsyncTableFunctionProvider.of(lookupFunc);
        }
        // Reached only when async is off; an all-cache strategy uses OtsAllCacheRowFetcher.
        if (cacheStrategy.isAllCache()) {
            return TableFunctionProvider.of(
                    new LookupFunctionWrapper(
                            new OtsAllCacheRowFetcher(
                                    sqlTableName,
                                    rowType,
                                    lookupKeys,
                                    cacheStrategy,
                                    param,
                                    cachePartitioner)));
        }
        // Default path: synchronous lookups through OtsSyncRowFetcher, using cacheStrategy as
        // given.
        return TableFunctionProvider.of(
                new LookupFunctionWrapper(
                        new OtsSyncRowFetcher(
                                sqlTableName,
                                rowType,
                                lookupKeys,
                                cacheStrategy,
                                param,
                                cachePartitioner)));
    }

    @Override
    public void applyKeyGroupPruner(KeyGroupPruner<RowData> keyGroupPruner) {
        cachePartitioner = keyGroupPruner;
    }

    @Override
    public ChangelogMode getChangelogMode() {
        // The scan emits only inserts, so a downstream operator never receives update or delete
        // rows from this source.
        return ChangelogMode.insertOnly();
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext scanContext) {
        // The local rowType shadows the field and holds only physical columns, because
        // toPhysicalRowDataType leaves out computed and metadata columns; metadata values come in
        // through metadataKeys.
        final RowType rowType =
                (RowType) tableSchema.toPhysicalRowDataType().getLogicalType();

        return new SourceProvider() {
            @Override
            public boolean isBounded() {
                return false;
            }

            @Override
            public Source<RowData, ?, ?> createSource() {
                // Runs when the planner builds the runtime, after any applyReadableMetadata call,
                // so the current metadataKeys list reaches the source.
                return new OtsSource(rowType, param, metadataKeys);
            }
        };
    }

    @Override
    public Map<String, DataType> listReadableMetadata() {
        // The LinkedHashMap keeps OtsMetadata declaration order, and putIfAbsent keeps the first
        // constant if two share a key.
        Map<String, DataType> metadataMap = new LinkedHashMap<>();
        Stream.of(OtsMetadata.values())
                .forEachOrdered(
                        m -> {
                            metadataMap.putIfAbsent(m.getKey(), m.getDataType());
                        });
        return metadataMap;
    }

    @Override
    public void applyReadableMetadata(List<String> list, DataType dataType) {
        // push supported metadata-columns into metadataKeys
        this.metadataKeys.clear();
        // Clearing first means a second call replaces the earlier keys instead of adding to them.
        this.metadataKeys.addAll(list);
    }
}
