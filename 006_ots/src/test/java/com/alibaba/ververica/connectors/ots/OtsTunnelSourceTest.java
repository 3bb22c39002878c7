package com.alibaba.ververica.connectors.ots;

import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alibaba.ververica.connectors.ots.source.tunnel.OtsTunnelApi;
import com.alibaba.ververica.connectors.ots.source.tunnel.OtsTunnelApiImpl;
import com.alicloud.openservices.tablestore.model.tunnel.TunnelType;

import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.execution.JobClient;
import org.apache.flink.core.execution.SavepointFormatType;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.CloseableIterator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Reads the changes of a table in the in-memory table store through its tunnel. */
public class OtsTunnelSourceTest {

    /**
     * SEEN is static so that the sink running in the job and the test thread share one list;
     * CopyOnWriteArrayList lets the test read it while the job appends.
     */
    private static final List<String> SEEN = new CopyOnWriteArrayList<>();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private StreamExecutionEnvironment env;
    private StreamTableEnvironment tEnv;
    private String instance;

    @Before
    public void setUp() {
        env = StreamExecutionEnvironment.getExecutionEnvironment().setParallelism(1);
        tEnv = StreamTableEnvironment.create(env);
        // Turning off the sink upsert materializer lets the DELETE written from the changelog view
        // reach the ots sink as it is.
        tEnv.getConfig().set("table.exec.sink.upsert-materialize", "NONE");
        instance = "i" + UUID.randomUUID().toString().substring(0, 8);
        SEEN.clear();
        // t and t_upd are two catalog tables over the same stored table 't'. Writes through t_upd
        // use overwriteMode UPDATE, so they show in the tunnel with type UPDATE.
        for (String table : Arrays.asList("t", "t_upd")) {
            tEnv.executeSql(String.format("CREATE TABLE %s (id BIGINT, name STRING, PRIMARY KEY (id) NOT ENFORCED) "
                            + "WITH ('connector'='ots', 'endPoint'='mem://test', 'instanceName'='%s', 'tableName'='t'%s)",
                    table, instance, table.equals("t") ? "" : ", 'overwriteMode'='UPDATE'"));
        }
    }

    @Test
    public void testSourceReadsTheChangesAfterTheTunnelWithMetadata() throws Exception {
        write("INSERT INTO t VALUES (0, 'before')");
        admin("tn").createTunnel(TunnelType.Stream);
        write("INSERT INTO t VALUES (1, 'a')");
        write("INSERT INTO t VALUES (2, 'b')");
        write("INSERT INTO t_upd VALUES (1, 'a2')");
        // This one-row changelog stream holds a DELETE of id 2, so inserting it into t removes
        // that row.
        tEnv.createTemporaryView("deletes", tEnv.fromChangelogStream(env.fromCollection(
                Arrays.asList(Row.ofKind(RowKind.DELETE, 2L, "b")),
                Types.ROW_NAMED(new String[] {"id", "name"}, Types.LONG, Types.STRING))));
        write("INSERT INTO t SELECT * FROM deletes");

        source("src", "tn");
        List<String> rows = new ArrayList<>();
        List<Long> timestamps = new ArrayList<>();
        try (CloseableIterator<Row> it = tEnv.executeSql(
                "SELECT id, name, `type`, ts, `epoch`, row_index FROM src").collect()) {
            while (rows.size() < 4) {
                Row row = it.next();
                rows.add(row.getField(0) + "," + row.getField(1) + "," + row.getField(2) + ","
                        + row.getField(4) + "," + row.getField(5));
                timestamps.add((Long) row.getField(3));
            }
        }
        // Each entry is id,name,type,epoch,row_index. Row 0 from before the tunnel is absent, the
        // t_upd write shows as UPDATE, and the delete carries only its key, with name null.
        // row_index counts 1 to 4 in write order, and epoch stays 0.
        assertEquals(Arrays.asList("1,a,PUT,0,1", "2,b,PUT,0,2", "1,a2,UPDATE,0,3", "2,null,DELETE,0,4"), rows);
        // microseconds since the epoch, in the order of the writes
        assertTrue(timestamps.get(0) > System.currentTimeMillis() * 100);
        assertTrue(timestamps.get(0) <= timestamps.get(3));

        // nameless sets no tunnelName, and missing names a tunnel that was never created; both
        // fail once the query starts.
        source("nameless", null);
        source("missing", "nope");
        assertFails("SELECT * FROM nameless", "tunnel name must not empty!");
        assertFails("SELECT * FROM missing", "tunnel not exist nope");
    }

    @Test
    public void testCheckpointsAdvanceAndARestoredJobResumes() throws Exception {
        write("INSERT INTO t VALUES (0, 'before')");
        admin("tn").createTunnel(TunnelType.Stream);
        write("INSERT INTO t VALUES (1, 'a'), (2, 'b'), (3, 'c')");
        OtsTunnelApi api = described("tn");
        String channel = api.getOpenedChannels().get(0);
        // A fresh stream tunnel's channel reports checkpoint "0" before any job has read from it.
        assertEquals("0", api.getCheckpoint(channel));

        String savepoint;
        JobClient job = startJob(null);
        try {
            // The first wait is for the three rows, the second for a completed checkpoint to move
            // the channel off "0". The savepoint taken next then follows a stored position.
            await(() -> SEEN.size() == 3);
            await(() -> !"0".equals(api.getCheckpoint(channel)));
        } finally {
            savepoint = job.stopWithSavepoint(false, folder.newFolder().toURI().toString(),
                    SavepointFormatType.CANONICAL).get();
        }
        // These rows are written while no job runs, so the restored job must find them from its
        // savepointed position.
        write("INSERT INTO t VALUES (4, 'd'), (5, 'e')");
        job = startJob(savepoint);
        try {
            // a channel gives its changes in order: rows read again would come before the new ones
            await(() -> SEEN.size() >= 5);
            // Ids are compared as strings, which is enough for single digits. An exact match means
            // no row was lost or read twice across the restart.
            assertEquals(Arrays.asList("1", "2", "3", "4", "5"), sorted(SEEN));
        } finally {
            job.cancel().get();
        }

        // A tunnel over the rows held at its creation ends; its channel is reported finished
        // once a checkpoint completes after the last row.
        admin("base").createTunnel(TunnelType.BaseData);
        OtsTunnelApi base = described("base");
        String baseChannel = base.getOpenedChannels().get(0);
        SEEN.clear();
        job = startJob(null, "base");
        try {
            await(() -> "finished".equals(base.getCheckpoint(baseChannel)));
            // The base tunnel returns all six rows present at its creation, including row 0, which
            // the stream tunnel never showed.
            assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5"), sorted(SEEN));
        } finally {
            job.cancel().get();
        }
    }

    @Test
    public void testTunnelAdminApi() {
        write("INSERT INTO t VALUES (1, 'a')");
        OtsTunnelApi api = admin("admin");
        api.createTunnel(TunnelType.Stream);
        // creating it again is accepted
        api.createTunnel(TunnelType.Stream);
        // described looks up the existing tunnel, so its metadata is present and exactly one
        // channel is opened.
        assertNotEquals(null, described("admin").getTunnelMeta());
        assertEquals(1, described("admin").getOpenedChannels().size());

        api.deleteTunnel();
        // deleting a missing tunnel is accepted
        api.deleteTunnel();
        // one that made no call closes
        admin("admin").close();
        try {
            // After deletion, building the API in described mode throws IllegalArgumentException
            // naming the tunnel.
            described("admin");
            fail("a deleted tunnel can't be described");
        } catch (IllegalArgumentException e) {
            assertEquals("tunnel not exist admin", e.getMessage());
        }
        try {
            // This uses the same connection with table 'none', which the store lacks, so creating
            // a tunnel on it throws a RuntimeException.
            new OtsTunnelApiImpl(param("admin").setTableName("none"), false).createTunnel(TunnelType.Stream);
            fail("a tunnel needs its table");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
        }
    }

    /** Starts a job that reads table t through the tunnel into SEEN, from the savepoint if any. */
    private JobClient startJob(String savepoint) throws Exception {
        return startJob(savepoint, "tn");
    }

    /**
     * Each job gets its own environment, so a savepoint path can go into its configuration.
     * Checkpoints every 100 ms let the channel checkpoints advance quickly. The sink stores field
     * 0, the id, as a string in SEEN. executeAsync returns at once, so callers poll with await and
     * must stop or cancel the job.
     */
    private JobClient startJob(String savepoint, String tunnel) throws Exception {
        Configuration config = new Configuration();
        if (savepoint != null) {
            config.setString("execution.savepoint.path", savepoint);
        }
        StreamExecutionEnvironment jobEnv =
                StreamExecutionEnvironment.getExecutionEnvironment(config).setParallelism(1);
        jobEnv.enableCheckpointing(100);
        StreamTableEnvironment jobTableEnv = StreamTableEnvironment.create(jobEnv);
        jobTableEnv.executeSql(String.format("CREATE TABLE src (id BIGINT, name STRING) WITH ('connector'='ots', "
                + "'endPoint'='mem://test', 'instanceName'='%s', 'tableName'='t', 'tunnelName'='%s')", instance, tunnel));
        jobTableEnv.toDataStream(jobTableEnv.from("src")).addSink(new SinkFunction<Row>() {
            @Override
            public void invoke(Row row, Context context) {
                SEEN.add(String.valueOf(row.getField(0)));
            }
        });
        return jobEnv.executeAsync();
    }

    private static List<String> sorted(List<String> values) {
        // The copy leaves SEEN in arrival order; a null comparator sorts in natural String order.
        List<String> sorted = new ArrayList<>(values);
        sorted.sort(null);
        return sorted;
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 60 seconds pass without the condition
     * holding; a condition already true returns at once.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private void write(String insert) {
        try {
            // The insert job is awaited so its rows are stored before the next step; any failure
            // becomes an AssertionError, so callers declare no checked exception.
            tEnv.executeSql(insert).await();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Declares a source over t with metadata columns type, timestamp read as ts, epoch and
     * row_index. epoch is VIRTUAL, so it is only read. A null tunnel leaves the tunnelName option
     * out.
     */
    private void source(String name, String tunnel) {
        tEnv.executeSql(String.format("CREATE TABLE %s (id BIGINT, name STRING, `type` STRING METADATA, "
                        + "ts BIGINT METADATA FROM 'timestamp', `epoch` INT METADATA VIRTUAL, row_index INT METADATA) "
                        + "WITH ('connector'='ots', 'endPoint'='mem://test', 'instanceName'='%s', 'tableName'='t'%s)",
                name, instance, tunnel == null ? "" : ", 'tunnelName'='" + tunnel + "'"));
    }

    private void assertFails(String query, String message) {
        try {
            tEnv.executeSql(query).collect().close();
            fail(query + " must fail");
        } catch (Exception e) {
            Throwable cause = e;
            // Walks the cause chain until a message equals the expected one exactly or no deeper
            // cause exists. When none matches, the assertion reports the deepest cause's message.
            while (cause.getCause() != null && !message.equals(cause.getMessage())) {
                cause = cause.getCause();
            }
            assertEquals(message, cause.getMessage());
        }
    }

    /** The tunnel API for creating and deleting the tunnel. */
    private OtsTunnelApi admin(String tunnel) {
        return new OtsTunnelApiImpl(param(tunnel), false);
    }

    /** The tunnel API of an existing tunnel, as the source makes it. */
    private OtsTunnelApi described(String tunnel) {
        return new OtsTunnelApiImpl(param(tunnel), true);
    }

    private OtsConnectionParam param(String tunnel) {
        // Uses the same endpoint, instance and table as the SQL tables, so the tunnel API sees the
        // rows the tests write; the tunnel name may or may not exist.
        Configuration options = new Configuration();
        options.setString("endpoint", "mem://test");
        options.setString("instancename", instance);
        options.setString("tablename", "t");
        options.setString("tunnelname", tunnel);
        return new OtsConnectionParam(options);
    }
}
