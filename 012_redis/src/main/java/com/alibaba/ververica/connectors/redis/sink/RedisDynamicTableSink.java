/*
 * Describes a Redis table sink to the planner. It accepts every requested change kind except
 * UPDATE_BEFORE. At runtime it produces either the Sink-based RedisSink or the
 * RedisUpsertSinkFunction, chosen by useNewApi. All settings are only stored and forwarded, and
 * copy builds a new instance from the same values.
 */
package com.alibaba.ververica.connectors.redis.sink;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.HostAndPort;

import java.util.Set;

import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.table.connector.sink.SinkProvider;
import org.apache.flink.types.RowKind;

/**
 * Redis Dynamic table sink.
 */
public class RedisDynamicTableSink implements DynamicTableSink {

	private final int dbNum;
	private final String password;
	/**
	 * Passed unchanged to either runtime sink; its meaning is decided there.
	 */
	private final String mode;
	private final boolean ignoreDelete;
	private final boolean clusterMode;
	private final boolean useNewApi;
	private final long expiration;
	private final Set<HostAndPort> hostAndPorts;

	public RedisDynamicTableSink(
			Set<HostAndPort> hostAndPorts,
			boolean clusterMode,
			String password,
			int dataBaseNum,
			String mode,
			boolean ignoreDelete,
			boolean useNewApi,
			long expiration) {
		this.clusterMode = clusterMode;
		this.password = password;
		this.dbNum = dataBaseNum;
		this.mode = mode;
		this.ignoreDelete = ignoreDelete;
		this.useNewApi = useNewApi;
		this.expiration = expiration;
		this.hostAndPorts = hostAndPorts;

	}

	@Override
	public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
		// UPDATE_BEFORE would be ignored.
		ChangelogMode.Builder builder = ChangelogMode.newBuilder();
		// For example, a request of INSERT, UPDATE_BEFORE, UPDATE_AFTER and DELETE yields INSERT,
		// UPDATE_AFTER and DELETE.
		for (RowKind kind : requestedMode.getContainedKinds()) {
			if (kind != RowKind.UPDATE_BEFORE) {
				builder.addContainedKind(kind);
			}
		}
		return builder.build();
	}

	@Override
	public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
		if (useNewApi) {
			return SinkProvider.of(new RedisSink(
				hostAndPorts,
				clusterMode,
				password,
				dbNum,
				mode,
				ignoreDelete,
				expiration));
		} else {
			// This path receives no expiration, so that setting takes effect only when useNewApi
			// is true.
			return SinkFunctionProvider.of(new RedisUpsertSinkFunction(
				hostAndPorts,
				clusterMode,
				password,
				dbNum,
				mode,
				ignoreDelete));
		}
	}

	@Override
	public DynamicTableSink copy() {
		// The copy shares the same host set object, as do the runtime sinks built from it.
		return new RedisDynamicTableSink(hostAndPorts, clusterMode, password, dbNum, mode, ignoreDelete, useNewApi, expiration);
	}

	@Override
	public String asSummaryString() {
		return "Redis";
	}
}
