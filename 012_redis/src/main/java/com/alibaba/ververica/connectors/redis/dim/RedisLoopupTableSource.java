/*
 * Serves a Flink lookup join against Redis. The planner calls getLookupRuntimeProvider with the
 * join key positions. That method turns the single key column into its field name and hands the
 * connection, schema and cache settings to a RedisRowFetcher wrapped as a table function. The
 * constructor only stores its arguments, and copy passes the same values, including the same host
 * set and cache config objects, to a new instance.
 */
package com.alibaba.ververica.connectors.redis.dim;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.HostAndPort;
import com.alibaba.ververica.connectors.common.dim.LookupFunctionWrapper;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;

import java.util.Set;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.TableFunctionProvider;
import org.apache.flink.util.Preconditions;

/**
 * Implementation of {@link LookupTableSource} to look up rows from Redis.
 */
public class RedisLoopupTableSource implements LookupTableSource {

	private final String tableName;
	private final Set<HostAndPort> hostAndPorts;
	private final int dbNum;
	private final String password;
	private final boolean clusterMode;
	private final String hashName;

	private final TableSchema tableSchema;
	private final CacheConfig cacheConfig;

	public RedisLoopupTableSource(
		String tableName,
		Set<HostAndPort> hostAndPorts,
		boolean clusterMode,
		String password,
		int dataBaseNum,
		String hashName,
		TableSchema tableSchema,
		CacheConfig cacheConfig) {
		this.tableName = tableName;
		this.hostAndPorts = hostAndPorts;
		this.clusterMode = clusterMode;
		this.password = password;
		this.dbNum = dataBaseNum;
		this.hashName = hashName;
		this.tableSchema = tableSchema;
		this.cacheConfig = cacheConfig;
	}

	@Override
	public LookupRuntimeProvider getLookupRuntimeProvider(LookupContext lookupContext) {
		// Only one key group holding one column passes. A composite key or a set of alternative
		// keys fails here with IllegalArgumentException, before any connection is made.
		Preconditions.checkArgument(
			lookupContext.getKeys().length == 1
				&& lookupContext.getKeys()[0].length == 1,
			"Currently, Redis table can only be lookup by single rowkey.");
		String[] lookupKeys = new String[lookupContext.getKeys().length];
		for (int i = 0; i < lookupKeys.length; i++) {
			// Each key index is turned into a schema field name; for keys [[1]] on fields (id,
			// val) the array becomes [val].
			lookupKeys[i] = tableSchema.getFieldNames()[lookupContext.getKeys()[i][0]];
		}
		return TableFunctionProvider.of(new LookupFunctionWrapper(new RedisRowFetcher(
			tableName,
			tableSchema,
			lookupKeys,
			hostAndPorts,
			clusterMode,
			password,
			dbNum,
			hashName,
			cacheConfig
		)));
	}

	@Override
	public DynamicTableSource copy() {
		return new RedisLoopupTableSource(
			tableName,
			hostAndPorts,
			clusterMode,
			password,
			dbNum,
			hashName,
			tableSchema,
			cacheConfig);
	}

	@Override
	public String asSummaryString() {
		return "Redis";
	}
}
