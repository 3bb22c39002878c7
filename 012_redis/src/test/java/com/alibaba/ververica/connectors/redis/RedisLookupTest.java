/*
 * Looks keys up in a redis dimension table on a live server in two ways. First it runs SQL lookup
 * joins that a TableEnvironment plans and executes. Then it calls a RedisRowFetcher directly to
 * see what its LRU cache keeps. Each test empties and seeds its own database number, 7 or 8, so
 * the tests never see each other's keys. collect sorts the text of the result rows, so the
 * assertions do not depend on arrival order.
 */
package com.alibaba.ververica.connectors.redis;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.HostAndPort;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.Jedis;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.redis.dim.RedisRowFetcher;

import org.apache.flink.api.common.functions.util.ListCollector;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.util.CollectionUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.alibaba.ververica.connectors.redis.RedisServers.HOST;
import static com.alibaba.ververica.connectors.redis.RedisServers.PORT;
import static com.alibaba.ververica.connectors.redis.RedisServers.emptyDb;
import static org.junit.Assert.assertEquals;

/** Looks rows up in a redis dimension table on a real Redis server. */
public class RedisLookupTest {

    @Test
    public void testLookupJoinByGetAndHget() throws Exception {
        try (Jedis jedis = emptyDb(7)) {
            jedis.set("a", "1");
            jedis.set("b", "2");
            // f1 is both a field of hash hn and a plain key holding another value, so the two
            // tables' answers show which of the two each one reads.
            jedis.hset("hn", "f1", "x");
            jedis.set("f1", "not in the hash");
        }
        TableEnvironment tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        String options = "'connector'='redis', 'host'='" + HOST + "', 'port'='" + PORT
                + "', 'dbNum'='7'";
        tEnv.executeSql("CREATE TABLE d (k STRING, v STRING, PRIMARY KEY (k) NOT ENFORCED) WITH ("
                + options + ")");
        // The key in the second column, looked up in the hash.
        tEnv.executeSql("CREATE TABLE hd (v STRING, k STRING, PRIMARY KEY (k) NOT ENFORCED) WITH ("
                + options + ", 'hashname'='hn')");
        tEnv.executeSql("CREATE VIEW p AS SELECT k, PROCTIME() AS pt "
                + "FROM (VALUES ('a'), ('b'), ('z'), ('f1')) AS t(k)");

        // The left join keeps z, which has no key, with a null value; sorted as text, the f1 row
        // falls between b and z.
        assertEquals(Arrays.asList("+I[a, 1]", "+I[b, 2]", "+I[f1, not in the hash]", "+I[z, null]"),
                collect(tEnv, "SELECT p.k, d.v FROM p LEFT JOIN d FOR SYSTEM_TIME AS OF p.pt AS d "
                        + "ON p.k = d.k"));
        // The inner join drops a, b and z, which are not fields of hn, and f1 gets x from the hash
        // rather than the plain key's value; hd.k repeats the probe key.
        assertEquals(Collections.singletonList("+I[f1, x, f1]"),
                collect(tEnv, "SELECT p.k, hd.v, hd.k FROM p JOIN hd FOR SYSTEM_TIME AS OF p.pt "
                        + "AS hd ON p.k = hd.k"));
    }

    @Test
    public void testLruCacheKeepsRowsAndMisses() throws Exception {
        Jedis jedis = emptyDb(8);
        jedis.set("a", "1");
        RedisRowFetcher fetcher = fetcher(CacheStrategy.lru(100, 60_000, false, true));
        fetcher.open(new Configuration());
        assertEquals(Arrays.asList("a", "1"), lookup(fetcher, "a"));
        assertEquals(Collections.emptyList(), lookup(fetcher, "c"));
        // The server now loses a and gains c, yet the two lookups below answer as before, because
        // this cache keeps both the row of a and the miss of c.
        jedis.del("a");
        jedis.set("c", "3");
        // Both answers come from the cache.
        assertEquals(Arrays.asList("a", "1"), lookup(fetcher, "a"));
        assertEquals(Collections.emptyList(), lookup(fetcher, "c"));
        fetcher.close();

        // Differs from the fetcher above only in the last flag of the strategy; with it false, the
        // miss on d below is not remembered, so d is found once it is set.
        RedisRowFetcher misses = fetcher(CacheStrategy.lru(100, 60_000, false, false));
        misses.open(new Configuration());
        assertEquals(Collections.emptyList(), lookup(misses, "d"));
        jedis.set("d", "4");
        assertEquals(Arrays.asList("d", "4"), lookup(misses, "d"));
        misses.close();
        // This seeding connection is not in a try block, so it is closed here after both fetchers.
        jedis.close();
    }

    private static RedisRowFetcher fetcher(CacheStrategy cacheStrategy) {
        TableSchema schema = TableSchema.builder()
                .field("k", DataTypes.STRING().notNull())
                .field("v", DataTypes.STRING())
                .primaryKey("k")
                .build();
        // The 8 is the same number the test passes to emptyDb for the database that holds the
        // seeded keys.
        return new RedisRowFetcher("d", schema, new String[] {"k"},
                Collections.singleton(new HostAndPort(HOST, PORT)), false, null, 8, "",
                new CacheConfig(cacheStrategy));
    }

    /**
     * Runs one lookup through flatMap and flattens each returned row into its two fields as text,
     * so an empty list means no row and [key, value] means one.
     */
    private static List<String> lookup(RedisRowFetcher fetcher, String key) throws Exception {
        List<RowData> rows = new ArrayList<>();
        fetcher.flatMap(GenericRowData.of(StringData.fromString(key)), new ListCollector<>(rows));
        List<String> fields = new ArrayList<>();
        for (RowData row : rows) {
            fields.add(row.getString(0).toString());
            fields.add(row.getString(1).toString());
        }
        return fields;
    }

    /**
     * Runs the query and drains all its rows into a sorted list of their text forms, such as +I[a,
     * 1].
     */
    static List<String> collect(TableEnvironment tEnv, String query) {
        return CollectionUtil.iteratorToList(tEnv.executeSql(query).collect()).stream()
                .map(Object::toString)
                .sorted()
                .collect(Collectors.toList());
    }
}
