/*
 * Drives the ots sinks through Flink SQL into the in-memory table store, then reads the stored
 * rows back through the InMemoryTablestore handle that setUp opens for the same endpoint and
 * instance. The wide-column tests compare PUT and UPDATE writes, null columns and deletes. The
 * retry test makes the store fail a set number of upcoming rows. The timeseries tests check how
 * columns map to measurement, data source, tags, time and fields, and that a checkpoint flushes
 * buffered rows. A random instance per test keeps tables from carrying over.
 */
package com.alibaba.ververica.connectors.ots;

import com.alicloud.openservices.tablestore.InMemoryTablestore;
import com.alicloud.openservices.tablestore.model.Row;
import com.alicloud.openservices.tablestore.model.timeseries.TimeseriesRow;

import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.TableResult;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.ExceptionUtils;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Writes through the ots sinks into the in-memory table store. */
public class OtsSinkTest {

    private StreamExecutionEnvironment env;
    private StreamTableEnvironment tEnv;
    private String instance;
    private InMemoryTablestore store;

    @Before
    public void setUp() {
        env = StreamExecutionEnvironment.getExecutionEnvironment().setParallelism(1);
        tEnv = StreamTableEnvironment.create(env);
        // With upsert materialization off, the planner hands the changelog to the sink as it
        // comes, so deletes and repeated writes to one key reach the ots writer unchanged.
        tEnv.getConfig().set("table.exec.sink.upsert-materialize", "NONE");
        instance = "i" + UUID.randomUUID().toString().substring(0, 8);
        // The same store the sinks write to; the tests use it to read results and to inject
        // failures.
        store = InMemoryTablestore.of("mem://test", instance);
    }

    @Test
    public void testWideColumnSinkPutAndUpdate() throws Exception {
        // seed writes the column other, which the later sinks do not declare, to show what PUT and
        // UPDATE do to columns outside their schema.
        sink("seed", "id BIGINT, name STRING, score DOUBLE, other INT", "", "t");
        tEnv.executeSql("INSERT INTO seed VALUES (1, 'x', 0.5, 7), (2, 'y', 0.5, 7)").await();
        // Id 1 is written twice, first (a, 1.0) and then (b, null). The expected [id:1] [name:b]
        // shows that the later write wins and clears score as well as the seeded other.
        sink("put", "id BIGINT, name STRING, score DOUBLE", "'bufferSize'='2', 'batchSize'='1'", "t");
        sink("upd", "id BIGINT, name STRING, score DOUBLE", "'overwriteMode'='UPDATE'", "t");
        tEnv.executeSql("INSERT INTO put VALUES (1, 'a', 1.0), (3, 'c', CAST(NULL AS DOUBLE)), "
                + "(4, 'd', 4.0), (1, 'b', CAST(NULL AS DOUBLE))").await();
        // For id 2, the null name is skipped, so y survives, other stays 7 and score becomes 2.0.
        tEnv.executeSql("INSERT INTO upd VALUES (2, CAST(NULL AS STRING), 2.0), (5, 'e', 5.0)").await();

        // PUT replaces the row, UPDATE keeps the columns it doesn't write; nulls are not written.
        assertEquals(Arrays.asList("[id:1] [name:b]", "[id:2] [name:y, other:7, score:2.0]",
                "[id:3] [name:c]", "[id:4] [name:d, score:4.0]", "[id:5] [name:e, score:5.0]"), rows("t"));
    }

    @Test
    public void testWideColumnSinkDeletesUnlessIgnored() throws Exception {
        // The deletes carry partial values: the delete of 1 has name a and no score, and the
        // delete of 2 has score 2.0 and no name.
        tEnv.createTemporaryView("changes", tEnv.fromChangelogStream(env.fromCollection(Arrays.asList(
                        org.apache.flink.types.Row.ofKind(RowKind.INSERT, 1L, "a", 1.0),
                        org.apache.flink.types.Row.ofKind(RowKind.INSERT, 2L, "b", 2.0),
                        org.apache.flink.types.Row.ofKind(RowKind.DELETE, 1L, "a", null),
                        org.apache.flink.types.Row.ofKind(RowKind.DELETE, 2L, null, 2.0)),
                Types.ROW_NAMED(new String[] {"id", "name", "score"}, Types.LONG, Types.STRING, Types.DOUBLE))));
        sink("put", "id BIGINT, name STRING, score DOUBLE", "", "p");
        sink("upd", "id BIGINT, name STRING, score DOUBLE", "'overwriteMode'='UPDATE', 'bufferSize'='1'", "u");
        sink("kept", "id BIGINT, name STRING, score DOUBLE", "'ignoreDelete'='true'", "k");
        // A statement set feeds the same changelog to all three sinks in one job.
        tEnv.executeSql("EXECUTE STATEMENT SET BEGIN INSERT INTO put SELECT * FROM changes; "
                + "INSERT INTO upd SELECT * FROM changes; INSERT INTO kept SELECT * FROM changes; END").await();

        // In PUT mode both deletes remove the whole row, whatever values they carry.
        assertEquals(Arrays.asList(), rows("p"));
        // In UPDATE mode a delete removes the columns that the deleted row holds.
        assertEquals(Arrays.asList("[id:1] [score:1.0]", "[id:2] [name:b]"), rows("u"));
        // With ignoreDelete, both rows stay as inserted.
        assertEquals(Arrays.asList("[id:1] [name:a, score:1.0]", "[id:2] [name:b, score:2.0]"), rows("k"));
    }

    @Test
    public void testFailedRowsAreRetried() throws Exception {
        // The store fails the next two rows with OTSServerBusy; three retries at 10 ms are enough
        // to write both.
        store.failNextRows(2, "OTSServerBusy");
        sink("s", "id BIGINT, name STRING", "'maxRetryTimes'='3', 'retryIntervalMs'='10'", "t");
        tEnv.executeSql("INSERT INTO s VALUES (1, 'a'), (2, 'b')").await();
        assertEquals(Arrays.asList("[id:1] [name:a]", "[id:2] [name:b]"), rows("t"));

        // One injected failure, and the timeseries sink sets no maxRetryTimes, so its default
        // retries are enough here.
        store.failNextRows(1, "OTSServerBusy");
        sink("ts", "m STRING, ds STRING, host STRING, t BIGINT, cpu DOUBLE",
                "'storageType'='TIMESERIES', 'retryIntervalMs'='10'", "series", "m, ds, host, t");
        tEnv.executeSql("INSERT INTO ts VALUES ('cpu', 'd1', 'h1', 100, 0.5)").await();
        assertEquals(Arrays.asList("cpu@d1{host=h1} 100 {cpu=0.5}"), series("series"));

        // rows that still fail after the retries fail the job
        store.failNextRows(100, "OTSServerBusy");
        // A hundred queued failures outlast two retries, so the job fails with a message naming
        // t2. The ts sink declared above fails the same way under its default retries.
        sink("lost", "id BIGINT, name STRING", "'maxRetryTimes'='2', 'retryIntervalMs'='10'", "t2");
        assertFails("INSERT INTO lost VALUES (1, 'a')", "Batch write to ots table t2 fail after retries");
        assertFails("INSERT INTO ts VALUES ('cpu', 'd1', 'h1', 200, 0.7)",
                "Write timeseries data to ots table series fail after retries");
    }

    @Test
    public void testTimeseriesSinkWritesItsRowsAtACheckpoint() throws Exception {
        // Checkpoints every 100 ms, long before one row per second could fill a batch.
        env.enableCheckpointing(100);
        sink("ts", "m STRING, ds STRING, host STRING, t BIGINT, cpu DOUBLE",
                "'storageType'='TIMESERIES'", "series", "m, ds, host, t");
        tEnv.executeSql("CREATE TEMPORARY TABLE gen (m STRING, ds STRING, host STRING, t BIGINT, cpu DOUBLE) "
                + "WITH ('connector'='datagen', 'rows-per-second'='1')");
        TableResult job = tEnv.executeSql("INSERT INTO ts SELECT * FROM gen");
        try {
            // far fewer rows than a batch, and before the flush timeout
            long deadline = System.currentTimeMillis() + 10_000;
            while (store.timeseriesRows("series").isEmpty()) {
                assertTrue("no row was written", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        } finally {
            // Cancels in finally because the datagen source never ends, so the job stops even when
            // the assertion fails.
            job.getJobClient().get().cancel().get();
        }
    }

    /**
     * The sink's error arrives wrapped in job exceptions, so findThrowableWithMessage searches the
     * whole cause chain. The full stack trace is the assertion message for diagnosis.
     */
    private void assertFails(String insert, String message) {
        try {
            tEnv.executeSql(insert).await();
            fail(insert + " must fail");
        } catch (Exception e) {
            assertTrue(ExceptionUtils.stringifyException(e),
                    ExceptionUtils.findThrowableWithMessage(e, message).isPresent());
        }
    }

    @Test
    public void testTimeseriesSinkByPrimaryKeyAndBySchema() throws Exception {
        // By key order, the expected strings show m as the measurement, ds as the data source,
        // host and region as tags and t as the time. The other columns become fields, and the null
        // cpu is left out of the second row.
        sink("byKey", "m STRING, ds STRING, host STRING, region STRING, t BIGINT, cpu DOUBLE, n BIGINT",
                "'storageType'='TIMESERIES'", "s1", "m, ds, host, region, t");
        // timeseriesSchema maps columns by name to _m_name, _data_source, _tags and _time. The MAP
        // column therefore supplies the tags a=1, b=2, and only v remains as a field, even though
        // the key is just name and t.
        sink("bySchema", "name STRING, src STRING, tags MAP<STRING, STRING>, t BIGINT, v DOUBLE",
                "'storageType'='TIMESERIES', 'timeseriesSchema'='{\"name\":\"_m_name\","
                        + "\"src\":\"_data_source\",\"tags\":\"_tags\",\"t\":\"_time\"}'", "s2", "name, t");
        tEnv.executeSql("EXECUTE STATEMENT SET BEGIN "
                + "INSERT INTO byKey VALUES ('cpu', 'd1', 'h1', 'r1', 100, 0.5, 3), "
                + "('cpu', 'd1', 'h2', 'r1', 100, CAST(NULL AS DOUBLE), 4); "
                + "INSERT INTO bySchema VALUES ('mem', 'd2', MAP['a', '1', 'b', '2'], 200, 7.5); END").await();

        assertEquals(Arrays.asList("cpu@d1{host=h1, region=r1} 100 {cpu=0.5, n=3}",
                "cpu@d1{host=h2, region=r1} 100 {n=4}"), series("s1"));
        assertEquals(Arrays.asList("mem@d2{a=1, b=2} 200 {v=7.5}"), series("s2"));
    }

    private void sink(String name, String columns, String options, String table) {
        // Wide-column tables here all key on id.
        sink(name, columns, options, table, "id");
    }

    private void sink(String name, String columns, String options, String table, String key) {
        tEnv.executeSql(String.format("CREATE TABLE %s (%s, PRIMARY KEY (%s) NOT ENFORCED) WITH ("
                        + "'connector'='ots', 'endPoint'='mem://test', 'instanceName'='%s', "
                        + "'tableName'='%s', 'accessId'='ak', 'accessKey'='sk'%s)",
                name, columns, key, instance, table, options.isEmpty() ? "" : ", " + options));
    }

    private List<String> rows(String table) {
        // Each stored row prints as its primary key followed by its columns, the form the
        // assertions compare.
        return store.rows(table).stream().map(Row::toString).collect(Collectors.toList());
    }

    private List<String> series(String table) {
        // Sorted, so the comparison does not depend on the order the store returns series rows in.
        return store.timeseriesRows(table).stream().map(TimeseriesRow::toString).sorted()
                .collect(Collectors.toList());
    }
}
