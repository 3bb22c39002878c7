/*
 * Writes three string keys into the cluster through the redis sink in cluster mode and reads them
 * back with a plain JedisCluster. It then runs a processing-time lookup join against the same
 * keys. A random eight-character prefix keeps this run's keys apart from those left by earlier
 * runs.
 */
package com.alibaba.ververica.connectors.redis;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.HostAndPort;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.JedisCluster;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static com.alibaba.ververica.connectors.redis.RedisServers.CLUSTER_HOST_AND_PORTS;
import static com.alibaba.ververica.connectors.redis.RedisLookupTest.collect;
import static org.junit.Assert.assertEquals;

/** Writes into and looks up in a real three-node Redis cluster. */
public class RedisClusterTest {

    @Test
    public void testSinkAndLookupInClusterMode() throws Exception {
        String p = UUID.randomUUID().toString().substring(0, 8);
        TableEnvironment tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        String options = "'connector'='redis', 'clusterMode'='true', 'hostAndPorts'='"
                + CLUSTER_HOST_AND_PORTS + "'";
        tEnv.executeSql("CREATE TABLE c (k STRING, v STRING, PRIMARY KEY (k) NOT ENFORCED) WITH ("
                + options + ", 'mode'='string')");
        tEnv.executeSql(String.format("INSERT INTO c VALUES ('%1$s-a', '1'), ('%1$s-b', '2'), "
                + "('%1$s-c', '3')", p)).await();

        Set<HostAndPort> nodes = new HashSet<>();
        // CLUSTER_HOST_AND_PORTS is a comma-separated list of host:port pairs, turned here into
        // the node set JedisCluster starts from.
        for (String node : CLUSTER_HOST_AND_PORTS.split(",")) {
            nodes.add(new HostAndPort(node.split(":")[0], Integer.parseInt(node.split(":")[1])));
        }
        try (JedisCluster cluster = new JedisCluster(nodes)) {
            assertEquals(Arrays.asList("1", "2", "3"),
                    Arrays.asList(cluster.get(p + "-a"), cluster.get(p + "-b"), cluster.get(p + "-c")));
        }

        // There are three probe keys: two written above, and -z, which was never written.
        tEnv.executeSql(String.format("CREATE VIEW q AS SELECT k, PROCTIME() AS pt "
                + "FROM (VALUES ('%1$s-a'), ('%1$s-c'), ('%1$s-z')) AS t(k)", p));
        // The LEFT JOIN keeps the key with no Redis entry, so -z comes back with a null value.
        assertEquals(Arrays.asList(
                        String.format("+I[%s-a, 1]", p), String.format("+I[%s-c, 3]", p),
                        String.format("+I[%s-z, null]", p)),
                collect(tEnv, "SELECT q.k, c.v FROM q LEFT JOIN c FOR SYSTEM_TIME AS OF q.pt AS c "
                        + "ON q.k = c.k"));
    }
}
