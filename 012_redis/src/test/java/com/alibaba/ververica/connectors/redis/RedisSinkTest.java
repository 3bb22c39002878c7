/*
 * Writes rows through redis sink tables into live Redis servers and reads the keys back with plain
 * Jedis connections. It checks each data mode, what changelog deletes remove, ignoreDelete, and
 * key expiration under useNewApi. setUp builds a parallelism-1 streaming environment and empties
 * every database the tests write to. sink creates each table with host, port and a primary key on
 * k. changelog turns Rows with explicit kinds into temporary views whose deletes reach the sinks,
 * and emptyDbless then reads a database without clearing it.
 */
package com.alibaba.ververica.connectors.redis;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.Jedis;

import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.StatementSet;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import static com.alibaba.ververica.connectors.redis.RedisServers.AUTH_PORT;
import static com.alibaba.ververica.connectors.redis.RedisServers.HOST;
import static com.alibaba.ververica.connectors.redis.RedisServers.PASSWORD;
import static com.alibaba.ververica.connectors.redis.RedisServers.PORT;
import static com.alibaba.ververica.connectors.redis.RedisServers.emptyDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Writes through the redis sink, on both paths, into a real Redis server. */
public class RedisSinkTest {

    private StreamExecutionEnvironment env;
    private StreamTableEnvironment tEnv;

    @Before
    public void setUp() {
        // Parallelism 1 keeps each table's rows in input order, which the list order and the
        // deletes that follow their inserts rely on.
        env = StreamExecutionEnvironment.getExecutionEnvironment().setParallelism(1);
        tEnv = StreamTableEnvironment.create(env);
        // Rows reach the sink as they are, not materialized per primary key.
        tEnv.getConfig().set("table.exec.sink.upsert-materialize", "NONE");
        // Databases 1 to 6 cover every dbNum used below.
        for (int db = 1; db <= 6; db++) {
            emptyDb(db).close();
        }
        // The password server needs auth before select; its database 1 is where the string table
        // of the first test writes.
        try (Jedis jedis = new Jedis(HOST, AUTH_PORT)) {
            jedis.auth(PASSWORD);
            jedis.select(1);
            jedis.flushDB();
        }
    }

    @Test
    public void testLegacySinkWritesEachModeIntoItsDb() throws Exception {
        // sink() already sets the password-free port, yet the check below reads the password
        // server, so this second port option is expected to take effect.
        sink("s", "k STRING, v STRING", "string", "'port'='" + AUTH_PORT + "', 'password'='"
                + PASSWORD + "', 'dbNum'='1'");
        sink("l", "k STRING, v STRING", "list", "'dbNum'='2'");
        sink("st", "k STRING, v STRING", "set", "'dbNum'='3'");
        sink("z", "k STRING, score DOUBLE, m STRING", "sortedset", "'dbNum'='4'");
        sink("h", "k STRING, f STRING, v STRING", "hashmap", "'dbNum'='5'");
        // The statement set runs all inserts as one job, and await waits until the bounded inputs
        // are fully written.
        StatementSet inserts = tEnv.createStatementSet();
        inserts.addInsertSql("INSERT INTO s VALUES ('a', '1')");
        // The list reads back as [y, x], so each element lands at the head of the list.
        inserts.addInsertSql("INSERT INTO l VALUES ('l', 'x'), ('l', 'y')");
        // The repeated x collapses, leaving two members.
        inserts.addInsertSql("INSERT INTO st VALUES ('st', 'x'), ('st', 'y'), ('st', 'x')");
        inserts.addInsertSql("INSERT INTO z VALUES ('z', 2.5, 'm')");
        inserts.addInsertSql("INSERT INTO h VALUES ('h', 'f1', 'x'), ('h', 'f2', 'y')");
        inserts.execute().await();

        try (Jedis jedis = new Jedis(HOST, AUTH_PORT)) {
            jedis.auth(PASSWORD);
            jedis.select(1);
            assertEquals("1", jedis.get("a"));
        }
        assertEquals(Arrays.asList("y", "x"), emptyDbless(2).lrange("l", 0, -1));
        assertEquals(new HashSet<>(Arrays.asList("x", "y")), emptyDbless(3).smembers("st"));
        assertEquals(2.5, emptyDbless(4).zscore("z", "m"), 0);
        assertEquals(Map.of("f1", "x", "f2", "y"), emptyDbless(5).hgetAll("h"));
    }

    @Test
    public void testLegacySinkDeletesFromChangelogUnlessIgnored() throws Exception {
        // Key a gets x, then y, and is then deleted with value x; b gets x and is then deleted.
        changelog("kv", new String[] {"k", "v"},
                row(RowKind.INSERT, "a", "x"), row(RowKind.INSERT, "a", "y"),
                row(RowKind.INSERT, "b", "x"), row(RowKind.DELETE, "a", "x"),
                row(RowKind.DELETE, "b", "x"));
        changelog("kfv", new String[] {"k", "f", "v"},
                row(RowKind.INSERT, "h", "f1", "x"), row(RowKind.INSERT, "h", "f2", "y"),
                row(RowKind.DELETE, "h", "f1", "x"));
        sink("s", "k STRING, v STRING", "string", "'dbNum'='1'");
        sink("l", "k STRING, v STRING", "list", "'dbNum'='2'");
        sink("st", "k STRING, v STRING", "set", "'dbNum'='3'");
        sink("h", "k STRING, f STRING, v STRING", "hashmap", "'dbNum'='5'");
        sink("kept", "k STRING, v STRING", "string", "'dbNum'='6', 'ignoreDelete'='true'");
        StatementSet inserts = tEnv.createStatementSet();
        for (String table : new String[] {"s", "l", "st", "kept"}) {
            inserts.addInsertSql("INSERT INTO " + table + " SELECT * FROM kv");
        }
        inserts.addInsertSql("INSERT INTO h SELECT * FROM kfv");
        inserts.execute().await();

        // String mode removes the whole key on delete, even though a last held y rather than the
        // deleted x.
        assertNull(emptyDbless(1).get("a"));
        assertNull(emptyDbless(1).get("b"));
        // List and set remove only the deleted value x, and the hash removes only field f1, so y
        // and f2 stay.
        assertEquals(Arrays.asList("y"), emptyDbless(2).lrange("a", 0, -1));
        assertEquals(new HashSet<>(Arrays.asList("y")), emptyDbless(3).smembers("a"));
        assertEquals(Map.of("f2", "y"), emptyDbless(5).hgetAll("h"));
        // With ignoreDelete the deletes are dropped, leaving the last inserted values.
        assertEquals("y", emptyDbless(6).get("a"));
        assertEquals("x", emptyDbless(6).get("b"));
    }

    @Test
    public void testNewApiSinkWritesWithExpiration() throws Exception {
        changelog("kv", new String[] {"k", "v"},
                row(RowKind.INSERT, "a", "1"), row(RowKind.INSERT, "b", "2"),
                row(RowKind.DELETE, "a", "1"));
        // The score 1.0 in the first row makes the second column DOUBLE, as the types helper
        // decides.
        changelog("kmv", new String[] {"k", "score", "m"},
                row(RowKind.INSERT, "z", 1.0, "m1"), row(RowKind.INSERT, "z", 2.0, "m2"),
                row(RowKind.DELETE, "z", 1.0, "m1"));
        String newApi = "'useNewApi'='true', 'expiration'='60000'";
        sink("s", "k STRING, v STRING", "string", newApi + ", 'dbNum'='1'");
        sink("z", "k STRING, score DOUBLE, m STRING", "sortedset", newApi + ", 'dbNum'='4'");
        StatementSet inserts = tEnv.createStatementSet();
        inserts.addInsertSql("INSERT INTO s SELECT * FROM kv");
        inserts.addInsertSql("INSERT INTO z SELECT * FROM kmv");
        inserts.execute().await();

        Jedis db1 = emptyDbless(1);
        assertNull(db1.get("a"));
        assertEquals("2", db1.get("b"));
        // The remaining time must be above 0 and at most 60000, so the expiration option counts
        // milliseconds.
        assertTrue(db1.pttl("b") > 0 && db1.pttl("b") <= 60000);
        Jedis db4 = emptyDbless(4);
        // Deleting (z, 1.0, m1) removed member m1 and left m2.
        assertEquals(new HashSet<>(Arrays.asList("m2")), db4.zrange("z", 0, -1));
        assertTrue(db4.pttl("z") > 0);
    }

    /**
     * Every table gets its primary key on k, so the columns must include k; the given options
     * follow host and port.
     */
    private void sink(String name, String columns, String mode, String options) {
        tEnv.executeSql(String.format(
                "CREATE TABLE %s (%s, PRIMARY KEY (k) NOT ENFORCED) WITH ('connector'='redis', "
                        + "'host'='%s', 'port'='%d', 'mode'='%s', %s)",
                name, columns, HOST, PORT, mode, options));
    }

    /**
     * Column types come from the first row only, so every row must hold the same kinds of fields;
     * each Row's kind makes it an insert or a delete in the view.
     */
    private void changelog(String name, String[] columns, Row... rows) {
        tEnv.createTemporaryView(name, tEnv.fromChangelogStream(env.fromCollection(
                Arrays.asList(rows), Types.ROW_NAMED(columns, types(rows[0])))));
    }

    private static org.apache.flink.api.common.typeinfo.TypeInformation<?>[] types(Row row) {
        org.apache.flink.api.common.typeinfo.TypeInformation<?>[] types =
                new org.apache.flink.api.common.typeinfo.TypeInformation<?>[row.getArity()];
        for (int i = 0; i < types.length; i++) {
            // Only a Double field gives DOUBLE; every other field is typed STRING.
            types[i] = row.getField(i) instanceof Double ? Types.DOUBLE : Types.STRING;
        }
        return types;
    }

    private static Row row(RowKind kind, Object... fields) {
        return Row.ofKind(kind, fields);
    }

    /** A connection to a database of the server without password, leaving its keys. */
    private static Jedis emptyDbless(int db) {
        // Does not flush, unlike RedisServers.emptyDb, so the written keys can be read.
        Jedis jedis = new Jedis(HOST, PORT);
        jedis.select(db);
        return jedis;
    }
}
