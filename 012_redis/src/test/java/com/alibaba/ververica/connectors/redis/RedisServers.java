package com.alibaba.ververica.connectors.redis;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.Jedis;

import java.util.Arrays;
import java.util.stream.Collectors;

/** The Redis servers that services.sh starts, at the ports of the same environment variables. */
final class RedisServers {

    static final String HOST = "127.0.0.1";
    static final int PORT = Integer.parseInt(env("REDIS_PORT", "16379"));
    static final int AUTH_PORT = Integer.parseInt(env("REDIS_AUTH_PORT", "16380"));
    static final String PASSWORD = env("REDIS_PASSWORD", "secret");
    static final String CLUSTER_HOST_AND_PORTS =
            Arrays.stream(env("REDIS_CLUSTER_PORTS", "17000 17001 17002").split(" "))
                    .map(port -> HOST + ":" + port)
                    .collect(Collectors.joining(","));

    private RedisServers() {}

    /** A connection to an emptied database of the server without password. */
    static Jedis emptyDb(int db) {
        Jedis jedis = new Jedis(HOST, PORT);
        jedis.select(db);
        jedis.flushDB();
        return jedis;
    }

    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null ? defaultValue : value;
    }
}
