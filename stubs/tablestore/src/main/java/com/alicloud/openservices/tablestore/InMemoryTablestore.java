/*
 * Every client call lands in one of the synchronized methods, so one lock per store orders all
 * reads and writes. A write goes through apply, which changes the table's sorted rows and appends
 * a StreamRecord to the table's log. A tunnel reads its base snapshot followed by the part of that
 * log from its streamStart on. Scans and tunnel reads are paged by pageSize: a scan resumes from
 * the key handed back, and a tunnel read from the token, which is a decimal index into those
 * records.
 */
package com.alicloud.openservices.tablestore;

import com.alicloud.openservices.tablestore.model.BatchWriteRowRequest;
import com.alicloud.openservices.tablestore.model.BatchWriteRowResponse;
import com.alicloud.openservices.tablestore.model.Column;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.GetRangeResponse;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyColumn;
import com.alicloud.openservices.tablestore.model.PrimaryKeySchema;
import com.alicloud.openservices.tablestore.model.RangeRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.RecordColumn;
import com.alicloud.openservices.tablestore.model.RecordSequenceInfo;
import com.alicloud.openservices.tablestore.model.Row;
import com.alicloud.openservices.tablestore.model.RowChange;
import com.alicloud.openservices.tablestore.model.RowPutChange;
import com.alicloud.openservices.tablestore.model.RowUpdateChange;
import com.alicloud.openservices.tablestore.model.SingleRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.StreamRecord;
import com.alicloud.openservices.tablestore.model.TableMeta;
import com.alicloud.openservices.tablestore.model.timeseries.TimeseriesRow;
import com.alicloud.openservices.tablestore.model.timeseries.TimeseriesTableRow;
import com.alicloud.openservices.tablestore.model.tunnel.ChannelInfo;
import com.alicloud.openservices.tablestore.model.tunnel.ChannelStatus;
import com.alicloud.openservices.tablestore.model.tunnel.DescribeTunnelResponse;
import com.alicloud.openservices.tablestore.model.tunnel.TunnelInfo;
import com.alicloud.openservices.tablestore.model.tunnel.TunnelType;
import com.alicloud.openservices.tablestore.model.tunnel.internal.ReadRecordsResponse;
import com.alicloud.openservices.tablestore.timeserieswriter.TimeseriesWriterResult;
import com.alicloud.openservices.tablestore.timeserieswriter.TimeseriesWriterResult.TimeseriesRowChangeStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the table store service: the tables, tunnels and time series tables of one instance,
 * kept in memory. The SDK stand-ins reach it by endpoint and instance name, so every client in the
 * JVM sees the same data. A table is created by its first write, with the primary key of that write,
 * and gets the tunnels that the system property tablestore.inmemory.tunnels asks for ({@link
 * #createAskedTunnels}). Tests and runs can make rows fail ({@link #failNextRows}, or the system
 * property tablestore.inmemory.failRows for every new store) and read what the store holds ({@link
 * #rows}, {@link #timeseriesRows}, or the system property tablestore.inmemory.dump, which prints
 * every store when the JVM exits).
 */
public final class InMemoryTablestore {

    private static final Map<String, InMemoryTablestore> STORES = new ConcurrentHashMap<>();

    static {
        if (Boolean.getBoolean("tablestore.inmemory.dump")) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> STORES.forEach((name, store) -> {
                System.out.println("== table store " + name);
                store.dump();
            })));
        }
    }

    private final Map<String, Table> tables = new HashMap<>();
    private final Map<String, Map<List<Object>, TimeseriesRow>> timeseriesTables = new HashMap<>();
    private final Map<String, Tunnel> tunnels = new HashMap<>();
    /** Small, so that a scan of a few rows, and a tunnel read of a few changes, takes several pages. */
    private final int pageSize = 2;
    private int failingRows = Integer.getInteger("tablestore.inmemory.failRows", 0);
    private String failureCode = "OTSServerBusy";

    private InMemoryTablestore() {}

    /** The store of an instance at an endpoint. */
    public static InMemoryTablestore of(String endpoint, String instanceName) {
        return STORES.computeIfAbsent(endpoint + "/" + instanceName, name -> new InMemoryTablestore());
    }

    /** Makes the next count row writes fail with the error code, as a busy service does. */
    public synchronized void failNextRows(int count, String errorCode) {
        this.failingRows = count;
        this.failureCode = errorCode;
    }

    /** The rows of a table, in primary key order. */
    public synchronized List<Row> rows(String tableName) {
        List<Row> rows = new ArrayList<>();
        table(tableName).rows.forEach((key, columns) -> rows.add(toRow(key, columns, Collections.emptyList())));
        return rows;
    }

    /** The rows of a time series table, in the order they were first written. */
    public synchronized List<TimeseriesRow> timeseriesRows(String tableName) {
        return new ArrayList<>(timeseriesTables.getOrDefault(tableName, Collections.emptyMap()).values());
    }

    synchronized TableMeta describeTable(String tableName) {
        return new TableMeta(table(tableName).primaryKey);
    }

    synchronized Row getRow(SingleRowQueryCriteria criteria) {
        Table table = table(criteria.getTableName());
        table.check(criteria.getPrimaryKey());
        Map<String, ColumnValue> columns = table.rows.get(criteria.getPrimaryKey());
        return columns == null ? null : toRow(criteria.getPrimaryKey(), columns, criteria.getColumnsToGet());
    }

    synchronized GetRangeResponse getRange(RangeRowQueryCriteria criteria) {
        List<Row> page = new ArrayList<>();
        // Unlike the service, this ignores the columns the criteria asks for and returns every
        // attribute column. The end key is exclusive, and the next start key is the first row not
        // returned, or null after the last page.
        for (Map.Entry<PrimaryKey, Map<String, ColumnValue>> row : table(criteria.getTableName()).rows
                .subMap(criteria.getInclusiveStartPrimaryKey(), true, criteria.getExclusiveEndPrimaryKey(), false)
                .entrySet()) {
            if (page.size() == pageSize) {
                return new GetRangeResponse(page, row.getKey());
            }
            page.add(toRow(row.getKey(), row.getValue(), Collections.emptyList()));
        }
        return new GetRangeResponse(page, null);
    }

    synchronized BatchWriteRowResponse batchWriteRow(BatchWriteRowRequest request) {
        List<BatchWriteRowResponse.RowResult> results = new ArrayList<>();
        request.getRowChanges().forEach((tableName, changes) -> {
            // Each change runs on its own, so a failed row leaves the rows before and after it
            // written. The result index is the change's position in its table's list, which
            // createRequestForRetry uses to pick the change again.
            for (int i = 0; i < changes.size(); i++) {
                try {
                    failIfAsked();
                    apply(changes.get(i));
                    results.add(new BatchWriteRowResponse.RowResult(tableName, i, null, null));
                } catch (TableStoreException e) {
                    results.add(new BatchWriteRowResponse.RowResult(tableName, i, e.getErrorCode(), e.getMessage()));
                }
            }
        });
        return new BatchWriteRowResponse(results);
    }

    synchronized TimeseriesWriterResult writeTimeseries(List<TimeseriesTableRow> rows) {
        List<TimeseriesRowChangeStatus> statuses = new ArrayList<>();
        for (TimeseriesTableRow row : rows) {
            try {
                failIfAsked();
                TimeseriesRow timeseriesRow = row.getTimeseriesRow();
                // Unlike the service, which needs the time series table to exist, the first write
                // creates it. A row is keyed by its time series key and time, so a second write of
                // the same point replaces the first and keeps its place in the order.
                timeseriesTables.computeIfAbsent(row.getTableName(), name -> new LinkedHashMap<>()).put(
                        Arrays.asList(timeseriesRow.getTimeseriesKey(), timeseriesRow.getTimeInUs()), timeseriesRow);
                statuses.add(new TimeseriesRowChangeStatus(row, null));
            } catch (TableStoreException e) {
                statuses.add(new TimeseriesRowChangeStatus(row, e));
            }
        }
        return new TimeseriesWriterResult(statuses);
    }

    /** Creates a tunnel over the table's rows or changes, with one channel; gives its id. */
    public synchronized String createTunnel(String tableName, String tunnelName, TunnelType type) {
        Table table = table(tableName);
        if (findTunnel(tableName, tunnelName) != null) {
            throw error("OTSTunnelExist", "tunnel exist: " + tunnelName);
        }
        Tunnel tunnel = new Tunnel(tableName, tunnelName);
        if (type != TunnelType.Stream) {
            table.rows.forEach((key, columns) -> tunnel.base.add(new StreamRecord(StreamRecord.RecordType.PUT, key,
                    putColumns(columns), sequenceInfo(tunnel.base.size()))));
        }
        tunnel.streamStart = type == TunnelType.BaseData ? -1 : table.log.size();
        tunnels.put(tunnel.id, tunnel);
        return tunnel.id;
    }

    /** Without the tunnel, a response that holds no tunnel and no channel. */
    synchronized DescribeTunnelResponse describeTunnel(String tableName, String tunnelName) {
        Tunnel tunnel = findTunnel(tableName, tunnelName);
        if (tunnel == null) {
            return new DescribeTunnelResponse(null, Collections.emptyList());
        }
        return new DescribeTunnelResponse(new TunnelInfo(tunnel.id),
                Collections.singletonList(new ChannelInfo(tunnel.channelId(), ChannelStatus.OPEN)));
    }

    synchronized void deleteTunnel(String tableName, String tunnelName) {
        tunnels.remove(existingTunnel(tableName, tunnelName).id);
    }

    synchronized void checkpoint(String tunnelId, String channelId, String token) {
        tunnel(tunnelId).checkpoints.put(channelId, token);
    }

    /** The stored position of the channel, or its start. */
    synchronized String getCheckpoint(String tunnelId, String channelId) {
        return tunnel(tunnelId).checkpoints.getOrDefault(channelId, "0");
    }

    /** The channel's records from the token on; a BaseData channel ends after its last record. */
    synchronized ReadRecordsResponse readRecords(String tunnelId, String channelId, String token) {
        Tunnel tunnel = tunnel(tunnelId);
        List<StreamRecord> records = new ArrayList<>(tunnel.base);
        if (tunnel.streamStart >= 0) {
            List<StreamRecord> log = table(tunnel.tableName).log;
            records.addAll(log.subList(tunnel.streamStart, log.size()));
        }
        // Unlike the service's opaque tokens, a token here is the decimal index of the next record
        // in base followed by the log slice. With two records and token 0, the answer holds both,
        // and the next token is 2, or null for a BaseData tunnel, whose streamStart is -1.
        int from = Integer.parseInt(token);
        int to = Math.min(records.size(), from + pageSize);
        boolean ended = tunnel.streamStart < 0 && to == records.size();
        return new ReadRecordsResponse(new ArrayList<>(records.subList(from, to)), ended ? null : String.valueOf(to));
    }

    private void apply(RowChange change) {
        PrimaryKey key = change.getPrimaryKey();
        Table table = tables.get(change.getTableName());
        // The service answers a write to a missing table with OTSObjectNotExist; here the first
        // write creates the table, with the primary key of that write. The asked tunnels are made
        // after the table is stored, since createTunnel looks it up, and before this change is
        // logged, so their streamStart of 0 takes in this first write.
        if (table == null) {
            table = new Table(schemaOf(key));
            tables.put(change.getTableName(), table);
            createAskedTunnels(change.getTableName());
        }
        table.check(key);
        List<RecordColumn> columns = new ArrayList<>();
        StreamRecord.RecordType type;
        if (change instanceof RowPutChange) {
            Map<String, ColumnValue> row = new TreeMap<>();
            ((RowPutChange) change).getColumnsToPut().forEach(c -> row.put(c.getName(), c.getValue()));
            table.rows.put(key, row);
            columns.addAll(putColumns(row));
            type = StreamRecord.RecordType.PUT;
        } else if (change instanceof RowUpdateChange) {
            // An update of a missing row creates it, and a null value removes that column from the
            // row.
            Map<String, ColumnValue> row = table.rows.computeIfAbsent(key, k -> new TreeMap<>());
            ((RowUpdateChange) change).getColumnChanges().forEach((name, value) -> {
                if (value == null) {
                    row.remove(name);
                    columns.add(new RecordColumn(new Column(name, null), RecordColumn.ColumnType.DELETE_ALL_VERSION));
                } else {
                    row.put(name, value);
                    columns.add(new RecordColumn(new Column(name, value), RecordColumn.ColumnType.PUT));
                }
            });
            type = StreamRecord.RecordType.UPDATE;
        } else {
            table.rows.remove(key);
            type = StreamRecord.RecordType.DELETE;
        }
        table.log.add(new StreamRecord(type, key, columns, sequenceInfo(table.log.size())));
    }

    /**
     * Creates the Stream tunnels that the system property tablestore.inmemory.tunnels names for a new
     * table, as table:tunnel pairs separated by commas: SQL alone can't create a tunnel.
     */
    private void createAskedTunnels(String tableName) {
        for (String pair : System.getProperty("tablestore.inmemory.tunnels", "").split(",")) {
            String[] tableAndTunnel = pair.trim().split(":");
            if (tableAndTunnel.length == 2 && tableAndTunnel[0].equals(tableName)) {
                createTunnel(tableName, tableAndTunnel[1], TunnelType.Stream);
            }
        }
    }

    private static List<RecordColumn> putColumns(Map<String, ColumnValue> row) {
        List<RecordColumn> columns = new ArrayList<>();
        row.forEach((name, value) -> columns.add(new RecordColumn(new Column(name, value), RecordColumn.ColumnType.PUT)));
        return columns;
    }

    private static RecordSequenceInfo sequenceInfo(int rowIndex) {
        return new RecordSequenceInfo(0, System.currentTimeMillis() * 1000, rowIndex);
    }

    private static List<PrimaryKeySchema> schemaOf(PrimaryKey key) {
        List<PrimaryKeySchema> schema = new ArrayList<>();
        for (PrimaryKeyColumn column : key.getPrimaryKeyColumns()) {
            schema.add(new PrimaryKeySchema(column.getName(), column.getValue().getType()));
        }
        return schema;
    }

    private static Row toRow(PrimaryKey key, Map<String, ColumnValue> columns, List<String> columnsToGet) {
        List<Column> result = new ArrayList<>();
        columns.forEach((name, value) -> {
            if (columnsToGet.isEmpty() || columnsToGet.contains(name)) {
                result.add(new Column(name, value));
            }
        });
        return new Row(key, result.toArray(new Column[0]));
    }

    /**
     * One counter serves batch writes and time series writes alike, and each failing row uses one,
     * so failNextRows(3, code) fails the next three rows whichever path they take.
     */
    private void failIfAsked() {
        if (failingRows > 0) {
            failingRows--;
            throw error(failureCode, "The row failed, as asked");
        }
    }

    private Table table(String tableName) {
        Table table = tables.get(tableName);
        if (table == null) {
            throw error("OTSObjectNotExist", "Requested table does not exist: " + tableName);
        }
        return table;
    }

    private Tunnel findTunnel(String tableName, String tunnelName) {
        return tunnels.values().stream()
                .filter(t -> t.tableName.equals(tableName) && t.name.equals(tunnelName))
                .findFirst()
                .orElse(null);
    }

    private Tunnel existingTunnel(String tableName, String tunnelName) {
        Tunnel tunnel = findTunnel(tableName, tunnelName);
        if (tunnel == null) {
            throw error("OTSParameterInvalid", "tunnel not exist: " + tunnelName);
        }
        return tunnel;
    }

    private Tunnel tunnel(String tunnelId) {
        Tunnel tunnel = tunnels.get(tunnelId);
        if (tunnel == null) {
            throw error("OTSParameterInvalid", "tunnel not exist: " + tunnelId);
        }
        return tunnel;
    }

    private static TableStoreException error(String code, String message) {
        return new TableStoreException(message, code);
    }

    private synchronized void dump() {
        tables.keySet().forEach(name -> {
            System.out.println("table " + name);
            rows(name).forEach(row -> System.out.println("  " + row));
        });
        timeseriesTables.keySet().forEach(name -> {
            System.out.println("timeseries table " + name);
            timeseriesRows(name).forEach(row -> System.out.println("  " + row));
        });
    }

    /** A wide column table: rows by primary key, and the log of its changes. */
    private static final class Table {

        final List<PrimaryKeySchema> primaryKey;
        final TreeMap<PrimaryKey, Map<String, ColumnValue>> rows = new TreeMap<>();
        final List<StreamRecord> log = new ArrayList<>();

        Table(List<PrimaryKeySchema> primaryKey) {
            this.primaryKey = primaryKey;
        }

        /** Fails unless the key has the table's primary key columns, in order and of their types. */
        void check(PrimaryKey key) {
            PrimaryKeyColumn[] columns = key.getPrimaryKeyColumns();
            if (columns.length != primaryKey.size()) {
                throw error("OTSParameterInvalid", "Validate PK size fail. Input: " + columns.length
                        + ", Meta: " + primaryKey.size());
            }
            for (int i = 0; i < columns.length; i++) {
                PrimaryKeySchema schema = primaryKey.get(i);
                if (!schema.getName().equals(columns[i].getName())
                        || schema.getType() != columns[i].getValue().getType()) {
                    throw error("OTSParameterInvalid", "Validate PK fail. Input: " + columns[i].getName() + ":"
                            + columns[i].getValue().getType() + ", Meta: " + schema);
                }
            }
        }
    }

    /** A tunnel with one channel: the rows held at its creation, then the table's later changes. */
    private static final class Tunnel {

        final String id = UUID.randomUUID().toString();
        final String tableName;
        final String name;
        final List<StreamRecord> base = new ArrayList<>();
        final Map<String, String> checkpoints = new HashMap<>();
        /** Where in the table's log the tunnel's changes start, or -1 when it reads no changes. */
        int streamStart;

        Tunnel(String tableName, String name) {
            this.tableName = tableName;
            this.name = name;
        }

        String channelId() {
            return id + "-0";
        }
    }
}
