/*
 * Looks up single rows in a Tablestore table for a dimension join and turns each reply into Flink
 * RowData. The constructor records the row type and field names. openConnection splits the dim row
 * fields into key columns (those named by the lookup keys) and value columns, then reads the
 * remote table's meta and sorts the key columns into the table's own primary-key order. Subclasses
 * then call createCriteria to build the query, getCacheIndexKeyValues to build the cache key and
 * responseRowToRowData to map the reply back by column name. The client provider is created lazily
 * on first use and shut down in closeConnection.
 */
package com.alibaba.ververica.connectors.ots.dim;

import com.alibaba.ververica.connectors.common.dim.DimJoinFetcher;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.ots.OtsClientProvider;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alibaba.ververica.connectors.ots.util.OtsRowUtils;
import com.alicloud.openservices.tablestore.model.Column;
import com.alicloud.openservices.tablestore.model.DescribeTableRequest;
import com.alicloud.openservices.tablestore.model.DescribeTableResponse;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyBuilder;
import com.alicloud.openservices.tablestore.model.PrimaryKeyColumn;
import com.alicloud.openservices.tablestore.model.PrimaryKeySchema;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.Row;
import com.alicloud.openservices.tablestore.model.SingleRowQueryCriteria;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.connector.source.KeyGroupPruner;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.CollectionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base fetcher for OTS dimension tables which wraps fetched rows into Flink internal RowData. */
public abstract class OtsRowFetcher extends DimJoinFetcher<RowData>
        implements ResultTypeQueryable<RowData> {
    private static final long serialVersionUID = 1L;

    /**
     * Zero-arity row that subclasses put in the cache for a key with no remote row; readers tell
     * it apart from a real result by its arity of 0.
     */
    public static final RowData NULL_ROWDATA = new GenericRowData(0);

    private static final Logger LOG = LoggerFactory.getLogger(OtsRowFetcher.class);

    protected static int cacheRowSum = 0;

    protected final OtsConnectionParam param;

    protected final String[] fieldNames;

    /**
     * Both lists are built in openConnection and share the ColumnInfo objects of key fields.
     * primaryKeyList ends up in table key order, and baseRowFieldList is in dim row order, so its
     * index equals the field's table index.
     */
    protected transient List<ColumnInfo> primaryKeyList;
    protected transient List<ColumnInfo> baseRowFieldList;

    /** Map from fieldName to index in baseRow. */
    private transient Map<String, Integer> name2TableIndex;

    /** List of fieldName in baseRow which non primary key. */
    private transient String[] fieldNamesWithoutKey;

    protected transient InternalTypeInfo<RowData> rowTypeInfo;

    /** instance variable related to OTS client. */
    private transient OtsClientProvider syncProvider = null;

    public OtsRowFetcher(
            String sqlTableName,
            RowType rowType,
            String[] lookupKeys,
            CacheStrategy cacheStrategy,
            OtsConnectionParam param,
            KeyGroupPruner<RowData> cachePartitioner) {
        super(sqlTableName, rowType, lookupKeys, cacheStrategy, cachePartitioner);
        rowTypeInfo = InternalTypeInfo.of(rowType);
        this.param = param;
        fieldNames = this.dimRowType.getFieldNames().toArray(new String[0]);
    }

    @Override
    public void openConnection(Configuration parameters) {
        primaryKeyList = new ArrayList<>();
        baseRowFieldList = new ArrayList<>();
        name2TableIndex = new HashMap<>();

        // Maps a field's position in the dim row to its position among the lookup keys; e.g.
        // fields {"name","id"} with lookupKeys {"id"} give {1→0}. The assert runs only when JVM
        // assertions are enabled.
        Map<Integer, Integer> PkTarget2Source = new HashMap<>();
        for (int i = 0; i < lookupKeys.length; i++) {
            int targetIdx = getColumnIndex(lookupKeys[i], fieldNames);
            assert targetIdx != -1;
            PkTarget2Source.put(targetIdx, i);
        }

        List<String> fieldNameListWithoutKey = new ArrayList<>();

        // Key fields keep their lookup-key index so createCriteria and getCacheIndexKeyValues can
        // read them from the input row; other fields get -1 and become the columns requested from
        // the table.
        for (int i = 0; i < dimRowType.getFieldCount(); i++) {
            LogicalType type = dimRowType.getTypeAt(i);
            String name = fieldNames[i];
            name2TableIndex.put(name, i);
            if (PkTarget2Source.containsKey(i)) {
                ColumnInfo info = new ColumnInfo(name, type, PkTarget2Source.get(i), i);
                baseRowFieldList.add(info);
                primaryKeyList.add(info);
            } else {
                baseRowFieldList.add(new ColumnInfo(name, type, -1, i));
                fieldNameListWithoutKey.add(fieldNames[i]);
            }
        }

        fieldNamesWithoutKey = fieldNameListWithoutKey.toArray(new String[0]);
        // The table meta is needed only for its primary-key order; this call also creates the
        // client if none was set beforehand.
        DescribeTableRequest describeTableRequest = new DescribeTableRequest(param.getTableName());
        DescribeTableResponse describeTableResponse =
                getSyncClientProviderInstance().getClient().describeTable(describeTableRequest);

        // A missing response, a missing meta or an empty key list makes the open fail, since the
        // key order could not be known.
        if (null == describeTableResponse
                || null == describeTableResponse.getTableMeta()
                || CollectionUtil.isNullOrEmpty(
                        describeTableResponse.getTableMeta().getPrimaryKeyList())) {
            throw new RuntimeException(
                    "request primary keys of table meta fails with table name is "
                            + param.getTableName());
        } else {
            reArrangePrimaryKeys(describeTableResponse.getTableMeta().getPrimaryKeyList());
        }
    }

    @Override
    public void closeConnection() {
        // An Exception from shutdown is logged and not rethrown, so closing does not fail because
        // of it.
        try {
            if (null != syncProvider) {
                syncProvider.shutdownAndSetNull();
            }
        } catch (Exception e) {
            LOG.warn("ignore exception when shutdown sync client", e);
        }
    }

    @VisibleForTesting
    public synchronized OtsClientProvider getSyncClientProviderInstance() {
        if (null == syncProvider) {
            syncProvider = createProvider();
        }
        return syncProvider;
    }

    @VisibleForTesting
    public void setOtsClientProvider(OtsClientProvider syncProvider) {
        this.syncProvider = syncProvider;
    }

    private OtsClientProvider createProvider() {
        OtsClientProvider clientProvider = OtsClientProvider.create(param);
        LOG.info(
                "Init OTS client successfully with configuration: callbackThreadPoolSize="
                        + param.getCallbackThreadPoolSize()
                        + ", ioThreadCount="
                        + param.getIoThreadCount()
                        + ", connectionTimeoutMs="
                        + param.getConnectionTimeoutMs()
                        + ", socketTimeoutMs="
                        + param.getSocketTimeoutMs());
        return clientProvider;
    }

    /**
     * Orders primaryKeyList by each column's position in the table schema. E.g. table keys
     * [region, id] and lookup fields in order id, region give id→1, region→0, so the list is
     * sorted to region, id. A key field whose name is not in the schema makes map.get return null;
     * compareTo then throws, and that is rethrown as a key mismatch error.
     */
    private void reArrangePrimaryKeys(List<PrimaryKeySchema> primaryKey) {
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < primaryKey.size(); i++) {
            map.put(primaryKey.get(i).getName(), i);
        }
        Collections.sort(
                primaryKeyList,
                (o1, o2) -> {
                    try {
                        String nameA = fieldNames[o1.getTableIndex()];
                        String nameB = fieldNames[o2.getTableIndex()];
                        return map.get(nameA).compareTo(map.get(nameB));
                    } catch (Exception e) {
                        throw new RuntimeException(
                                "OTSDimTable PrimaryKey do not match: " + o1 + " " + o2);
                    }
                });
    }

    /**
     * Constructs the Criteria from the request. The primary key values are corresponding with the
     * primary key position of the table.
     */
    protected SingleRowQueryCriteria createCriteria(RowData rowData) {
        // Key columns are added in primaryKeyList order, which after openConnection matches the
        // table's key order; each value is read from the input row at the column's lookup-key
        // index.
        PrimaryKeyBuilder primaryKeyBuilder = PrimaryKeyBuilder.createPrimaryKeyBuilder();
        PrimaryKeyValue keyValue;
        for (ColumnInfo info : primaryKeyList) {
            keyValue =
                    OtsRowUtils.getPrimaryKeyValue(info.getType(), info.getLookupKeyIndex(), rowData);
            primaryKeyBuilder.addPrimaryKeyColumn(info.getFieldName(), keyValue);
        }
        PrimaryKey primaryKey = primaryKeyBuilder.build();

        SingleRowQueryCriteria criteria =
                new SingleRowQueryCriteria(param.getTableName(), primaryKey);
        // Only the latest version and only the non-key columns are requested; the key values come
        // back in the row's primary key.
        criteria.setMaxVersions(1);
        criteria.addColumnsToGet(fieldNamesWithoutKey);
        return criteria;
    }

    /**
     * Get an Index key which is used for getting values from the Cache. Notice: we should always
     * use an internal type object as the cache key instead of origin data.
     */
    protected GenericRowData getCacheIndexKeyValues(RowData baseRow) {
        // One field per key column, in table key order, read at the lookup-key positions; two
        // input rows with equal key values thus yield equal GenericRowData keys for the cache
        // lookup.
        final GenericRowData key = new GenericRowData(primaryKeyList.size());
        for (int i = 0; i < primaryKeyList.size(); i++) {
            ColumnInfo info = primaryKeyList.get(i);
            Object value = safeGet(baseRow, info.getLookupKeyIndex(), info.getType());
            key.setField(i, value);
        }
        return key;
    }

    protected RowData responseRowToRowData(Row responseRow) throws IOException {
        // One slot per dim row field, all set to null first, so a column absent from the reply
        // stays null in the result.
        GenericRowData resultRow = new GenericRowData(baseRowFieldList.size());

        PrimaryKey primaryKey = responseRow.getPrimaryKey();
        PrimaryKeyColumn[] primaryKeyColumns = primaryKey.getPrimaryKeyColumns();
        for (int i = 0; i < resultRow.getArity(); i++) {
            resultRow.setField(i, null);
        }
        // Key columns are placed by name at their dim row position and decoded with the type of
        // that field.
        for (PrimaryKeyColumn column : primaryKeyColumns) {
            Integer index = name2TableIndex.get(column.getName());
            LogicalType type = baseRowFieldList.get(index).getType();
            Object realValue = OtsRowUtils.deserializePrimaryValue(column.getValue(), type);
            resultRow.setField(index, realValue);
        }
        Column[] columns = responseRow.getColumns();
        for (Column c : columns) {
            // Attribute columns whose names are not dim row fields give a null index and are
            // skipped.
            Integer index = name2TableIndex.get(c.getName());
            if (null != index) {
                LogicalType type = baseRowFieldList.get(index).getType();
                Object realValue = OtsRowUtils.deserializeToInnerValue(c.getValue(), type);
                resultRow.setField(index, realValue);
            }
        }

        return resultRow;
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return rowTypeInfo;
    }

    @Override
    public boolean hasPrimaryKey() {
        // Always true, as lookups here are keyed by the table's primary key.
        return true;
    }
}
