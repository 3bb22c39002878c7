/*
 * Looks up one Redis value per input row for a dimension join and emits it as a row of the table
 * schema, caching hits and, when the cache strategy allows, misses. openConnection builds the
 * client through the static connect, which other classes can also call. flatMap then reads the key
 * from field 0 of the input row and checks the cache. On a cache miss it falls back to GET, or to
 * HGET on the configured hash when a hash name is set. closeConnection must follow openConnection,
 * since it casts the client according to clusterMode.
 */
package com.alibaba.ververica.connectors.redis.dim;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.HostAndPort;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.Jedis;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.JedisCluster;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.JedisCommands;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.JedisPoolConfig;
import com.alibaba.ververica.connectors.common.dim.DimJoinFetcher;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;

import java.io.IOException;
import java.util.Set;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.apache.flink.util.Preconditions;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches rows of a Redis dimension table by key.
 */
public class RedisRowFetcher extends DimJoinFetcher<RowData> implements FlatMapFunction<RowData, RowData>,
                                    ResultTypeQueryable<RowData> {

	private static final Logger LOG = LoggerFactory.getLogger(RedisRowFetcher.class);

	public static final int CONNECTION_TIMEOUT = 3000;
	public static final int SO_TIMEOUT = 3000;
	public static final int MAX_ATTEMPTS = 50;

	private final String tableName;
	private final Set<HostAndPort> hostAndPorts;
	private final int dbNum;
	private final String password;
	private final boolean clusterMode;
	private final String hashName;
	/**
	 * True when hashName has non-blank text; keys are then fields of that one Redis hash instead
	 * of top-level keys.
	 */
	private final boolean hashMode;

	private final TypeInformation<RowData> rowDataTypeInfo;
	private final int fieldLength;
	private final int sourcekeyIndex;
	private final int targetKeyIndex;
	private final int valueIndex;


	/**
	 * Set only in openConnection; it is a JedisCluster in cluster mode and a Jedis otherwise, and
	 * closeConnection relies on that.
	 */
	private JedisCommands jedis;

	public RedisRowFetcher(
		String sqlTableName,
		TableSchema tableSchema,
		String[] lookupKeys,
		Set<HostAndPort> hostAndPorts,
		boolean clusterMode,
		String password,
		int dbNum,
		String hashName,
		CacheConfig cacheConfig
	) {
		super(sqlTableName, (RowType) tableSchema.toPhysicalRowDataType().getLogicalType(),
			lookupKeys, cacheConfig.getCacheStrategy());
		this.tableName = sqlTableName;
		this.rowDataTypeInfo = InternalTypeInfo.of(tableSchema.toRowDataType().getLogicalType());
		this.clusterMode = clusterMode;
		this.password = password;
		this.dbNum = dbNum;
		this.hashName = hashName;
		this.hashMode = !StringUtils.isNullOrWhitespaceOnly(hashName);
		this.hostAndPorts = hostAndPorts;

		this.fieldLength = tableSchema.getFieldCount();
		// The join key is always read from the first field of the probe row.
		this.sourcekeyIndex = 0;
		this.targetKeyIndex = getColumnIndex(lookupKeys[0], tableSchema.getFieldNames());
		// The result row holds key and value in columns 0 and 1, so the value goes to whichever
		// column is not the key: a key at 1 puts the value at 0.
		this.valueIndex = 1 - targetKeyIndex;
	}

	@Override
	public void openConnection(Configuration parameters) {
		this.jedis = connect(hostAndPorts, clusterMode, password, dbNum);
	}

	/**
	 * Connects to the Redis cluster, or to the single instance and its database. The sink writer
	 * connects through it too.
	 */
	public static JedisCommands connect(
			Set<HostAndPort> hostAndPorts, boolean clusterMode, String password, int dbNum) {
		if (clusterMode) {
			if (StringUtils.isNullOrWhitespaceOnly(password)) {
				return new JedisCluster(hostAndPorts, CONNECTION_TIMEOUT, SO_TIMEOUT, MAX_ATTEMPTS,
					new JedisPoolConfig());
			} else {
				return new JedisCluster(hostAndPorts, CONNECTION_TIMEOUT, SO_TIMEOUT, MAX_ATTEMPTS,
					password, new JedisPoolConfig());
			}
		} else {
			// A single instance takes exactly one address; an empty set also fails here rather
			// than at findFirst.
			Preconditions.checkState(hostAndPorts.size() == 1,
				"Setting multiple hosts and ports is not allowed in a non-cluster mode.");
			HostAndPort hostAndPort = hostAndPorts.stream().findFirst().get();
			Jedis jedisInstance = new Jedis(hostAndPort.getHost(), hostAndPort.getPort());
			try {
				if (!StringUtils.isNullOrWhitespaceOnly(password)) {
					jedisInstance.auth(password);
				}
				// The database is selected after auth because a server that requires a password
				// rejects other commands until it is given.
				jedisInstance.select(dbNum);
			} catch (RuntimeException e) {
				// a refused password or database leaves no open socket behind
				jedisInstance.close();
				throw e;
			}
			return jedisInstance;
		}
	}

	@Override
	public void closeConnection() {
		if (clusterMode) {
			// JedisCluster.close declares IOException, which is logged and not rethrown, so
			// shutdown continues.
			try {
				((JedisCluster) jedis).close();
			} catch (IOException e) {
				LOG.error("Error happens when close connection to Redis cluster.", e);
			}
		} else {
			((Jedis) jedis).quit();
			((Jedis) jedis).close();
		}
	}

	@Override
	public boolean hasPrimaryKey() {
		return true;
	}

	@Override
	public void flatMap(RowData rowData, Collector<RowData> collector) throws Exception {
		if (rowData == null) {
			LOG.warn("Join Redis table {} on empty row: {}", tableName, rowData);
			return;
		}

		Object key = rowData.getString(sourcekeyIndex);
		if (key == null) {
			LOG.warn("Join Redis table {} on empty key of row: {}", tableName, rowData);
			return;
		}

		// try to get the row from cache
		RowData cachedRow = cache.get(key);
		// A zero-arity row marks a key known to be missing: it ends the lookup without emitting
		// anything.
		if (cachedRow != null) {
			if (cachedRow.getArity() > 0) {
				collector.collect(cachedRow);
			}
			return;
		}
		String value = hashMode ? jedis.hget(hashName, String.valueOf(key)) : jedis.get(String.valueOf(key));
		if (null == value) {
			// A miss is cached as an empty row only if the strategy caches empties; otherwise the
			// next probe with this key queries Redis again.
			if (cacheStrategy.isCacheEmpty()) {
				cache.put(key, new GenericRowData(0));
			}
		} else {
			// The probe row's key, not anything read from Redis, fills the key column; key "a"
			// with stored value "x" yields (a, x) when the key is column 0.
			RowData resultRow = parseToRow(rowData.getString(sourcekeyIndex), value);

			cache.put(key, resultRow);
			collector.collect(resultRow);
		}
	}

	@Override
	public TypeInformation<RowData> getProducedType() {
		return rowDataTypeInfo;
	}

	private RowData parseToRow(Object rowKey, String value) {
		GenericRowData resultRow = new GenericRowData(fieldLength);
		// Any column beyond the key and value columns stays null.
		for (int i = 0; i < resultRow.getArity(); i++) {
			resultRow.setField(i, null);
		}
		resultRow.setField(targetKeyIndex, rowKey);
		resultRow.setField(valueIndex, StringData.fromString(value));
		return resultRow;
	}

}
