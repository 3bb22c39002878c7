/*
 * Sink of the unified Flink sink API that writes RowData into Redis through RedisSinkWriter. It
 * has no commit stage and no writer state. Each createWriter call builds a fresh writer from the
 * stored connection and write settings plus the init context.
 */
package com.alibaba.ververica.connectors.redis.sink;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.HostAndPort;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.flink.api.connector.sink.Committer;
import org.apache.flink.api.connector.sink.GlobalCommitter;
import org.apache.flink.api.connector.sink.Sink;
import org.apache.flink.api.connector.sink.SinkWriter;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.table.data.RowData;

/**
 * Sink for writing data into Redis.
 *
 * <p>The sink supports both non-cluster mode and cluster mode of Redis database.
 */
public class RedisSink implements Sink<RowData, Void, Void, Void> {

	private final int dbNum;
	private final String password;
	private final String mode;
	private final boolean ignoreDelete;
	private final boolean clusterMode;
	private final long expiration;
	private final Set<HostAndPort> hostAndPorts;

	public RedisSink(
		Set<HostAndPort> hostAndPorts,
		boolean clusterMode,
		String password,
		int dataBaseNum,
		String mode,
		boolean ignoreDelete,
		long expiration) {
		this.clusterMode = clusterMode;
		this.password = password;
		this.dbNum = dataBaseNum;
		this.mode = mode;
		this.ignoreDelete = ignoreDelete;
		this.expiration = expiration;
		this.hostAndPorts = hostAndPorts;
	}

	@Override
	public SinkWriter<RowData, Void, Void> createWriter(InitContext initContext, List<Void> list) {
		// The list of restored writer states is ignored; with Void state and no state serializer
		// there is never anything to restore.
		return new RedisSinkWriter(
			hostAndPorts,
			clusterMode,
			password,
			dbNum,
			mode,
			ignoreDelete,
			expiration,
			initContext);
	}

	@Override
	public Optional<Committer<Void>> createCommitter() {
		// Returning empty here and in the two methods below tells the framework there is no
		// committer, global committer or committable serializer.
		return Optional.empty();
	}

	@Override
	public Optional<GlobalCommitter<Void, Void>> createGlobalCommitter() {
		return Optional.empty();
	}

	@Override
	public Optional<SimpleVersionedSerializer<Void>> getCommittableSerializer() {
		return Optional.empty();
	}

	@Override
	public Optional<SimpleVersionedSerializer<Void>> getGlobalCommittableSerializer() {
		return Optional.empty();
	}

	@Override
	public Optional<SimpleVersionedSerializer<Void>> getWriterStateSerializer() {
		// With no writer state serializer, nothing of the writer is stored in checkpoints.
		return Optional.empty();
	}
}
