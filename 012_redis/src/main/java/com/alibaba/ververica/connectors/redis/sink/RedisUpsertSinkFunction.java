package com.alibaba.ververica.connectors.redis.sink;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.HostAndPort;
import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.JedisCommands;
import com.alibaba.ververica.connectors.common.MetricUtils;
import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;

import java.util.Set;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.metrics.Meter;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.table.data.RowData;
import org.apache.flink.types.RowKind;

/**
 * Writes each changelog row to Redis with one command, using the data structure named by mode.
 * INSERT and UPDATE_AFTER write; DELETE and UPDATE_BEFORE remove unless ignoreDelete is set, in
 * which case they are only logged.
 */
public class RedisUpsertSinkFunction extends RedisBaseSinkFunction<RowData> {
	private final String mode;
	private RedisDataType redisDataType;
	private RedisDataSinkHandler handler;
	private Meter outTps;
	private Meter outBps;
	private SimpleGauge latencyGauge;
	private final boolean ignoreDelete;

	RedisUpsertSinkFunction(Set<HostAndPort> hostAndPorts, boolean clusterMode, String password,
			int dataBaseNum, String mode, boolean ignoreDelete) {
		super(hostAndPorts, clusterMode, password, dataBaseNum);
		this.mode = mode;
		this.ignoreDelete = ignoreDelete;
	}

	@Override
	public void open(Configuration parameters) throws Exception {
		super.open(parameters);
		
		// The handler and the meters must exist before the first invoke, because the handlers call
		// outBps on every row.
		initHandler();
		outTps = MetricUtils.registerNumRecordsOutRate(getRuntimeContext());
		outBps = MetricUtils.registerNumBytesOutRate(getRuntimeContext(), "redis");
		latencyGauge = MetricUtils.registerCurrentSendTime(getRuntimeContext());
	}

	private void initHandler() {
		// Matching is case-insensitive. An unknown mode makes valueOf throw here, so a bad mode
		// fails in open rather than on the first record.
		redisDataType = RedisDataType.valueOf(mode.toUpperCase());
		switch (redisDataType) {
			case STRING: {
				handler = new RedisStringSinkHandler();
				break;
			}
			case LIST: {
				handler = new RedisListSinkHandler();
				break;
			}
			case SET: {
				handler = new RedisSetSinkHandler();
				break;
			}
			case SORTEDSET: {
				handler = new RedisSortedSetSinkHandler();
				break;
			}
			case HASHMAP: {
				handler = new RedisHashMapSinkHandler();
				break;
			}
			default: throw new RuntimeException("Not a supported RedisDataType: " + mode);
		}
	}

	@Override
	protected void invoke(JedisCommands jedis, RowData value, SinkFunction.Context context) throws Exception {
		// Latency is wall-clock milliseconds around the single Redis command and is reported as
		// one sample.
		long sendInput = System.currentTimeMillis();
		handler.handle(value, jedis);
		outTps.markEvent();
		long finish = System.currentTimeMillis();
		latencyGauge.report(finish - sendInput, 1);
	}

	/**
	 * Inner handlers are non-static because they read the enclosing sink's outBps and
	 * ignoreDelete.
	 */
	interface RedisDataSinkHandler {
		void handle(RowData value, JedisCommands jedis);
	}

	class RedisStringSinkHandler implements RedisDataSinkHandler {
		@Override
		public void handle(RowData value, JedisCommands jedis) {
			RowKind rowKind = value.getRowKind();
			outBps.markEvent(value.getString(0).toString().getBytes().length);
			// An update arrives as UPDATE_BEFORE then UPDATE_AFTER, so the key is first deleted
			// and then set again.
			if (rowKind.equals(RowKind.INSERT) || rowKind.equals(RowKind.UPDATE_AFTER)) {
				jedis.set(value.getString(0).toString(), value.getString(1).toString());
			} else if ((rowKind.equals(RowKind.DELETE) || rowKind.equals(RowKind.UPDATE_BEFORE)) && !ignoreDelete) {
				jedis.del(value.getString(0).toString());
			} else {
				LOG.info("Ignore rowdata {}.", value);
			}
		}
	}

	class RedisListSinkHandler implements RedisDataSinkHandler {
		@Override
		public void handle(RowData value, JedisCommands jedis) {
			RowKind rowKind = value.getRowKind();
			outBps.markEvent(value.getString(0).toString().getBytes().length + value.getString(1).toString().getBytes().length);
			if (rowKind.equals(RowKind.INSERT) || rowKind.equals(RowKind.UPDATE_AFTER)) {
				// An update removes the old value and pushes the new one at the head, so the
				// changed element moves to the front of the list.
				jedis.lpush(value.getString(0).toString(), value.getString(1).toString());
			} else if ((rowKind.equals(RowKind.DELETE) || rowKind.equals(RowKind.UPDATE_BEFORE)) && !ignoreDelete) {
				// The number of element to be removed, consistent with redis command
				jedis.lrem(value.getString(0).toString(), 1, value.getString(1).toString());
			} else {
				LOG.info("Ignore rowdata {}.", value);
			}
		}
	}

	class RedisSetSinkHandler implements RedisDataSinkHandler {
		@Override
		public void handle(RowData value, JedisCommands jedis) {
			RowKind rowKind = value.getRowKind();
			outBps.markEvent(value.getString(0).toString().getBytes().length + value.getString(1).toString().getBytes().length);
			if (rowKind.equals(RowKind.INSERT) || rowKind.equals(RowKind.UPDATE_AFTER)) {
				jedis.sadd(value.getString(0).toString(), value.getString(1).toString());
			} else if ((rowKind.equals(RowKind.DELETE) || rowKind.equals(RowKind.UPDATE_BEFORE)) && !ignoreDelete) {
				jedis.srem(value.getString(0).toString(), value.getString(1).toString());
			} else {
				LOG.info("Ignore rowdata {}.", value);
			}
		}
	}

	class RedisSortedSetSinkHandler implements RedisDataSinkHandler {
		@Override
		public void handle(RowData value, JedisCommands jedis) {
			RowKind rowKind = value.getRowKind();
			// The score is counted as a fixed 8 bytes (Double.SIZE 64 / 8).
			outBps.markEvent(value.getString(0).toString().getBytes().length
					+ Double.SIZE / 8
					+ value.getString(2).toString().getBytes().length);
			if (rowKind.equals(RowKind.INSERT) || rowKind.equals(RowKind.UPDATE_AFTER)) {
				jedis.zadd(value.getString(0).toString(), value.getDouble(1), value.getString(2).toString());
			} else if ((rowKind.equals(RowKind.DELETE) || rowKind.equals(RowKind.UPDATE_BEFORE)) && !ignoreDelete) {
				// Only the member is needed for removal; the score in field 1 is not read.
				jedis.zrem(value.getString(0).toString(), value.getString(2).toString());
			} else {
				LOG.info("Ignore rowdata {}.", value);
			}
		}
	}

	class RedisHashMapSinkHandler implements RedisDataSinkHandler {
		@Override
		public void handle(RowData value, JedisCommands jedis) {
			RowKind rowKind = value.getRowKind();
			outBps.markEvent(value.getString(0).toString().getBytes().length
					+ value.getString(1).toString().getBytes().length
					+ value.getString(2).toString().getBytes().length);
			if (rowKind.equals(RowKind.INSERT) || rowKind.equals(RowKind.UPDATE_AFTER)) {
				jedis.hset(value.getString(0).toString(), value.getString(1).toString(), value.getString(2).toString());
			} else if ((rowKind.equals(RowKind.DELETE) || rowKind.equals(RowKind.UPDATE_BEFORE)) && !ignoreDelete) {
				// Only the field is removed; the hash key itself stays.
				jedis.hdel(value.getString(0).toString(), value.getString(1).toString());
			} else {
				LOG.info("Ignore rowdata {}.", value);
			}
		}
	}
}
