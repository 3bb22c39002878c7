/*
 * Writes rows to Redis one at a time. The constructor picks the mode's handler through
 * RedisSinkHandlers, so an unknown mode fails before any write, and opens the connection with
 * RedisRowFetcher.connect. Each write runs the handler, may set an expiration on the key, and
 * counts the record. Nothing is buffered, so prepareCommit has no committables.
 */
package com.alibaba.ververica.connectors.redis.sink;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.HostAndPort;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.JedisCommands;
import com.alibaba.ververica.connectors.redis.dim.RedisRowFetcher;

import java.io.Closeable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.flink.api.connector.sink.Sink;
import org.apache.flink.api.connector.sink.SinkWriter;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.MeterView;
import org.apache.flink.table.data.RowData;

/**
 * The writer of {@link RedisSink}. Like {@link RedisUpsertSinkFunction}, it writes each changelog
 * row with the command of the mode; a positive expiration, in milliseconds, is then set on the
 * row's key.
 */
public class RedisSinkWriter implements SinkWriter<RowData, Void, Void> {

	private final long expiration;
	private final RedisSinkHandlers.RedisDataSinkHandler handler;
	private final Counter numRecordsSend;
	private final JedisCommands jedis;

	public RedisSinkWriter(
			Set<HostAndPort> hostAndPorts,
			boolean clusterMode,
			String password,
			int dbNum,
			String mode,
			boolean ignoreDelete,
			long expiration,
			Sink.InitContext initContext) {
		this.expiration = expiration;
		// The handlers mark this meter, built over the numBytesSend counter, with each row's byte
		// size.
		this.handler = new RedisSinkHandlers(
			new MeterView(initContext.metricGroup().getNumBytesSendCounter()), ignoreDelete).create(mode);
		this.numRecordsSend = initContext.metricGroup().getNumRecordsSendCounter();
		this.jedis = RedisRowFetcher.connect(hostAndPorts, clusterMode, password, dbNum);
	}

	@Override
	public void write(RowData element, Context context) {
		handler.handle(element, jedis);
		if (expiration > 0) {
			// PEXPIRE acts on field 0, the Redis key, so in list, set, sorted set and hash modes
			// the whole key expires at once. It is set again on every write: with expiration
			// 60000, the key expires 60 seconds after its last write.
			jedis.pexpire(element.getString(0).toString(), expiration);
		}
		// Every row is counted, including deletes the handler skipped under ignoreDelete.
		numRecordsSend.inc();
	}

	@Override
	public List<Void> prepareCommit(boolean flush) {
		// Every write has already reached Redis.
		return Collections.emptyList();
	}

	@Override
	public void close() throws Exception {
		((Closeable) jedis).close();
	}
}
