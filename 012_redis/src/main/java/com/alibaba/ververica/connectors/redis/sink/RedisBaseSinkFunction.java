package com.alibaba.ververica.connectors.redis.sink;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.HostAndPort;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.Jedis;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.JedisCluster;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.JedisCommands;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.JedisPool;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.JedisPoolConfig;
import com.alibaba.ververica.connectors.redis.dim.RedisRowFetcher;

import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.util.Preconditions;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Redis sink function.
 * @param <IN> The input value type.
 */
public abstract class RedisBaseSinkFunction<IN> extends RichSinkFunction<IN> {

	protected static final Logger LOG = LoggerFactory.getLogger(RedisBaseSinkFunction.class);

	private final boolean clusterMode;
	final String password;
	final int dataBaseNum;
	final Set<HostAndPort> hostAndPorts;

	/**
	 * Each instance owns its pool, built from its own host, password and database.
	 * Make it volatile here to ensure its visibility within synchronized blocks.
	 * Also guard it with class object.
	 */
	@GuardedBy("RedisBaseSinkFunction.class")
	private volatile JedisPool pool;

	/**
	 * This is set only in cluster mode. Each instance owns its own cluster client.
	 */
	private JedisCluster jedisCluster;

	/**
	 * Guard refCount with class object to ensure no concurrent visits to it.
	 */
	@GuardedBy("RedisBaseSinkFunction.class")
	private int refCount;

	protected RedisBaseSinkFunction(
			Set<HostAndPort> hostAndPortSet,
			boolean clusterMode,
			String password,
			int dataBaseNum) {
		this.hostAndPorts = hostAndPortSet;
		this.clusterMode = clusterMode;
		this.password = password;
		this.dataBaseNum = dataBaseNum;
	}

	@Override
	public void open(Configuration parameters) throws Exception {
		super.open(parameters);
		if (clusterMode) {
			if (StringUtils.isNullOrWhitespaceOnly(password)) {
				jedisCluster = new JedisCluster(hostAndPorts, RedisRowFetcher.CONNECTION_TIMEOUT,
					RedisRowFetcher.SO_TIMEOUT, RedisRowFetcher.MAX_ATTEMPTS, new JedisPoolConfig());
			} else {
				jedisCluster = new JedisCluster(hostAndPorts, RedisRowFetcher.CONNECTION_TIMEOUT,
					RedisRowFetcher.SO_TIMEOUT, RedisRowFetcher.MAX_ATTEMPTS, password, new JedisPoolConfig());
			}
		} else {
			// The first open builds the pool from this instance's host, password and database.
			// Every open increments refCount so close can tell when the last user leaves.
			synchronized (RedisBaseSinkFunction.class) {
				if (pool == null) {
					pool = createJedisPool(parameters);
				}
				refCount += 1;
			}
		}
	}

	protected JedisPool createJedisPool(Configuration parameters) {
		// A blank password becomes null, so the pool connects without one.
		String pass = StringUtils.isNullOrWhitespaceOnly(password) ? null : password;
		Preconditions.checkState(hostAndPorts.size() == 1,
			"Setting multiple hosts and ports is not allowed in a non-cluster mode.");
		HostAndPort hostAndPort = hostAndPorts.stream().findFirst().get();
		return new JedisPool(
			new JedisPoolConfig(),
			hostAndPort.getHost(),
			hostAndPort.getPort(),
			RedisRowFetcher.CONNECTION_TIMEOUT,
			pass,
			dataBaseNum);
	}

	@Override
	public void close() throws Exception {
		super.close();
		if (clusterMode) {
			jedisCluster.close();
		} else {
			synchronized (RedisBaseSinkFunction.class) {
				refCount -= 1;
				// The pool is closed only when the last opener closes. The <= 0 check also covers
				// a close without a matching open, and resetting to null lets a later open build a
				// fresh pool.
				if (refCount <= 0) {
					if (pool != null) {
						pool.close();
					}
					pool = null;
				}
			}
		}
	}

	@Override
	public void invoke(IN value, Context context) throws Exception {
		if (clusterMode) {
			invoke(jedisCluster, value, context);
		} else {
			// Each record borrows a connection, and try-with-resources returns it to the pool even
			// if the write throws.
			try (Jedis jedis = pool.getResource()) {
				invoke(jedis, value, context);
			}
		}
	}

	/**
	 * Called when new data arrives to the sink, and forwards it to Redis.
	 *
	 * @param value The incoming data
	 */
	protected abstract void invoke(
			JedisCommands jedisCommands,
			IN value,
			SinkFunction.Context context) throws Exception;
}
