package com.alibaba.ververica.connectors.ots;

import com.alibaba.ververica.connectors.common.dim.LookupFunctionWrapper;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.ots.dim.OtsAllCacheRowFetcher;
import com.alibaba.ververica.connectors.ots.dim.OtsSyncRowFetcher;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.TableFunction;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;

import org.junit.Before;
import org.junit.Test;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Lookup joins against tables that the ots sink filled in the in-memory table store. */
public class OtsLookupTest {

    /**
     * Probe keys are 1, 2 and 3 while dim holds ids 1, 2 and 4, so the inner join gives two rows
     * and the LEFT variant adds (3, null, null); the %s takes "" or "LEFT".
     */
    private static final String JOIN =
            "SELECT k, name, score FROM probe %s JOIN d FOR SYSTEM_TIME AS OF probe.pt ON probe.k = d.id";
    /** The dimension table declares its composite key columns in another order than the table's (a, b). */
    private static final String COMPOSITE_JOIN = "SELECT k, v FROM probe JOIN d2 FOR SYSTEM_TIME AS OF probe.pt "
            + "ON d2.b = probe.k AND d2.a = CAST(probe.k AS STRING)";

    private StreamTableEnvironment tEnv;
    private String instance;

    @Before
    public void setUp() throws Exception {
        tEnv = StreamTableEnvironment.create(
                StreamExecutionEnvironment.getExecutionEnvironment().setParallelism(1));
        instance = "i" + UUID.randomUUID().toString().substring(0, 8);
        table("seed", "id BIGINT, name STRING, score DOUBLE", "", "dim", "id");
        // dim2's key is (a, b). The row ('2', 1, 'z') shares a with ('2', 2, 'y') and b with ('1',
        // 1, 'x'), so a join that matched on one key column alone would pick it up.
        table("seed2", "a STRING, b BIGINT, v STRING", "", "dim2", "a, b");
        // await blocks until both inserts are done, so the tables are full before any join or
        // lookup reads them.
        tEnv.executeSql("EXECUTE STATEMENT SET BEGIN "
                + "INSERT INTO seed VALUES (1, 'a', 1.0), (2, 'b', CAST(NULL AS DOUBLE)), (4, 'd', 4.0); "
                + "INSERT INTO seed2 VALUES ('1', 1, 'x'), ('2', 2, 'y'), ('2', 1, 'z'); END").await();
        // The datagen sequence from 1 to 3 is bounded, so each join ends after three probe rows
        // and query's iterator runs out.
        tEnv.executeSql("CREATE TABLE probe (k BIGINT, pt AS PROCTIME()) WITH ('connector'='datagen', "
                + "'fields.k.kind'='sequence', 'fields.k.start'='1', 'fields.k.end'='3')");
    }

    @Test
    public void testSyncLookupJoinWithoutCacheAndWithLru() throws Exception {
        // The empty option string runs the plain lookup with no cache.
        for (String options : Arrays.asList("", "'cache'='LRU', 'cacheSize'='10', 'cacheTTLMs'='60000'")) {
            assertJoins(options);
        }
    }

    @Test
    public void testAllCacheLookupJoinScansEveryPage() throws Exception {
        // The store answers a range read with two rows at most, so each table takes two pages.
        assertJoins("'cache'='ALL', 'cacheTTLMs'='60000'");
    }

    @Test
    public void testAsyncLookupJoin() throws Exception {
        // The async path must give the same rows as the sync one, first uncached and then behind
        // an LRU cache with cacheEmpty off.
        assertJoins("'async'='true'");
        assertJoins("'async'='true', 'cache'='LRU', 'cacheEmpty'='false'");
        try {
            assertJoins("'async'='true', 'cache'='ALL'");
            fail("async lookups with the ALL cache must be rejected");
        } catch (Exception e) {
            // The rejection reaches the test wrapped in job and planner exceptions, so the check
            // reads the innermost message to be sure this rejection, and no other error, ended the
            // query.
            assertTrue(rootMessage(e), rootMessage(e).contains("Ots AsyncRowFetcher can't use with cache all"));
        }
    }

    @Test
    public void testAllCacheReloadsAfterTtlOutsideTheBlacklist() throws Exception {
        // The 500 ms wait below counts as ten reload intervals, so all(50) reloads every 50 ms.
        // The row type holds only id and name, so rows print as +I(id,name) without score.
        TableFunction<RowData> reloading = lookup(true, CacheStrategy.all(50), "");
        assertEquals(Arrays.asList("+I(1,a)"), lookup(reloading, 1L));
        assertEquals(Arrays.asList(), lookup(reloading, 3L));

        DateTimeFormatter minutes = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        LocalDateTime now = LocalDateTime.now();
        // The blacklist reads "yyyy-MM-dd HH:mm -> yyyy-MM-dd HH:mm" and runs from a minute ago to
        // ten minutes ahead, so the whole test stays inside it.
        TableFunction<RowData> blacklisted = lookup(true, CacheStrategy.all(50),
                now.minusMinutes(1).format(minutes) + " -> " + now.plusMinutes(10).format(minutes));
        assertEquals(Arrays.asList(), lookup(blacklisted, 3L));

        // Id 3 is written only after both functions made their first load, so it can reach them
        // only through a reload.
        tEnv.executeSql("INSERT INTO seed VALUES (3, 'c', 3.0)").await();
        // Polls every 20 ms for up to 10 s instead of waiting a fixed time, since the reload runs
        // on its own schedule.
        long deadline = System.currentTimeMillis() + 10_000;
        while (lookup(reloading, 3L).isEmpty()) {
            assertTrue("the row written after the first load never showed up", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("+I(3,c)"), lookup(reloading, 3L));
        // Ten reload intervals later, the first load still stands inside the blacklisted range.
        Thread.sleep(500);
        assertEquals(Arrays.asList(), lookup(blacklisted, 3L));
        reloading.close();
        blacklisted.close();
    }

    @Test
    public void testLruCacheKeepsRowsAndMisses() throws Exception {
        // Three functions over the same table: no cache, an LRU cache whose last flag is on, and
        // one whose last flag is off. Each first sees id 1 and misses id 3.
        TableFunction<RowData> uncached = lookup(false, CacheStrategy.none(), "");
        TableFunction<RowData> cachingMisses = lookup(false, CacheStrategy.lru(10, 60_000, false, true), "");
        TableFunction<RowData> notCachingMisses = lookup(false, CacheStrategy.lru(10, 60_000, false, false), "");
        for (TableFunction<RowData> function : Arrays.asList(uncached, cachingMisses, notCachingMisses)) {
            assertEquals(Arrays.asList("+I(1,a)"), lookup(function, 1L));
            assertEquals(Arrays.asList(), lookup(function, 3L));
        }
        // Replaces id 1's name with a2 and adds id 3, both keys that every function has already
        // looked up once.
        tEnv.executeSql("INSERT INTO seed VALUES (1, 'a2', 1.0), (3, 'c', 3.0)").await();

        // Only the uncached function sees both changes. cachingMisses keeps its cached row for 1
        // and its cached miss for 3. notCachingMisses keeps the row for 1 but finds the new id 3.
        assertEquals(Arrays.asList("+I(1,a2)", "+I(3,c)"), lookups(uncached));
        assertEquals(Arrays.asList("+I(1,a)"), lookups(cachingMisses));
        assertEquals(Arrays.asList("+I(1,a)", "+I(3,c)"), lookups(notCachingMisses));
    }

    /**
     * Drops and recreates d and d2 on each call, so each option set applies to fresh table
     * definitions in the same environment. The options string is the assertion message, which
     * names the failing set.
     */
    private void assertJoins(String options) throws Exception {
        tEnv.executeSql("DROP TABLE IF EXISTS d");
        tEnv.executeSql("DROP TABLE IF EXISTS d2");
        table("d", "id BIGINT, name STRING, score DOUBLE", options, "dim", "id");
        table("d2", "v STRING, b BIGINT, a STRING", options, "dim2", "a, b");
        assertEquals(options, Arrays.asList("+I[1, a, 1.0]", "+I[2, b, null]"), query(String.format(JOIN, "")));
        assertEquals(options, Arrays.asList("+I[1, a, 1.0]", "+I[2, b, null]", "+I[3, null, null]"),
                query(String.format(JOIN, "LEFT")));
        // Only k = 1 and k = 2 find a row with a = CAST(k AS STRING) and b = k, so only x and y
        // appear and z never does.
        assertEquals(options, Arrays.asList("+I[1, x]", "+I[2, y]"), query(COMPOSITE_JOIN));
    }

    /** The lookup function of (id BIGINT, name STRING) over table dim, as the table source joins it. */
    private TableFunction<RowData> lookup(boolean all, CacheStrategy cache, String blacklist) throws Exception {
        // Points at the same endpoint and instance that setUp filled, so the functions read the
        // seeded dim table.
        Configuration options = new Configuration();
        options.setString("endpoint", "mem://test");
        options.setString("instancename", instance);
        options.setString("tablename", "dim");
        options.setString("cachereloadtimeblacklist", blacklist);
        OtsConnectionParam param = new OtsConnectionParam(options);
        RowType rowType = RowType.of(new LogicalType[] {new BigIntType(), VarCharType.STRING_TYPE},
                new String[] {"id", "name"});
        String[] keys = {"id"};
        // Both fetchers are wrapped in LookupFunctionWrapper, which the static lookup casts to.
        // open(null) opens them with no function context.
        TableFunction<RowData> function = all
                ? new LookupFunctionWrapper(new OtsAllCacheRowFetcher("d", rowType, keys, cache, param, null))
                : new LookupFunctionWrapper(new OtsSyncRowFetcher("d", rowType, keys, cache, param, null));
        function.open(null);
        return function;
    }

    private List<String> lookups(TableFunction<RowData> function) throws Exception {
        // Rows for key 1 come before those for key 3, the order the expected lists follow.
        List<String> rows = lookup(function, 1L);
        rows.addAll(lookup(function, 3L));
        return rows;
    }

    private static List<String> lookup(TableFunction<RowData> function, long key) throws Exception {
        List<String> rows = new ArrayList<>();
        // Each call installs a new collector bound to its own list, so rows from an earlier call
        // never mix in. It must be set before eval, since rows reach the test only through it.
        function.setCollector(new org.apache.flink.util.Collector<RowData>() {
            @Override
            public void collect(RowData row) {
                rows.add(row.toString());
            }

            @Override
            public void close() {}
        });
        ((LookupFunctionWrapper) function).eval(key);
        return rows;
    }

    private List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (CloseableIterator<Row> it = tEnv.executeSql(sql).collect()) {
            it.forEachRemaining(r -> rows.add(r.toString()));
        }
        // Sorts the string forms, so assertions do not depend on the order the rows arrived in.
        rows.sort(null);
        return rows;
    }

    private void table(String name, String columns, String options, String table, String key) {
        // Flink accepts a primary key here only as NOT ENFORCED. The options get a leading comma
        // only when present, so an empty string leaves the WITH clause well-formed.
        tEnv.executeSql(String.format("CREATE TABLE %s (%s, PRIMARY KEY (%s) NOT ENFORCED) WITH ("
                        + "'connector'='ots', 'endPoint'='mem://test', 'instanceName'='%s', "
                        + "'tableName'='%s', 'accessId'='ak', 'accessKey'='sk'%s)",
                name, columns, key, instance, table, options.isEmpty() ? "" : ", " + options));
    }

    private static String rootMessage(Throwable e) {
        // Follows getCause to the innermost throwable, whose message carries the connector's own
        // error.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage();
    }
}
