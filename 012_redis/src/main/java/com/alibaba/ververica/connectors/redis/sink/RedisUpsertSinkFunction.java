/*
 * Writes each row to Redis through a handler chosen by the configured mode, and records output
 * rate, bytes and per-record send time. The open method must run before any invoke, since it
 * registers the metrics and then builds the handler that invoke calls. Each invoke passes the row
 * and connection to that handler and then updates the metrics.
 */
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

public class RedisUpsertSinkFunction extends RedisBaseSinkFunction<RowData> {
	private final String mode;
	private RedisSinkHandlers.RedisDataSinkHandler handler;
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
		
		outTps = MetricUtils.registerNumRecordsOutRate(getRuntimeContext());
		outBps = MetricUtils.registerNumBytesOutRate(getRuntimeContext(), "redis");
		latencyGauge = MetricUtils.registerCurrentSendTime(getRuntimeContext());
		// The handler is built after the metrics because it receives outBps, so building it
		// earlier would pass a null meter.
		initHandler();
	}

	private void initHandler() {
		handler = new RedisSinkHandlers(outBps, ignoreDelete).create(mode);
	}

	@Override
	protected void invoke(JedisCommands jedis, RowData value, SinkFunction.Context context) throws Exception {
		// Wall-clock milliseconds bracket the handler call and the rate mark; a start of 1000 and
		// a finish of 1003 reports 3 for one record.
		long sendInput = System.currentTimeMillis();
		handler.handle(value, jedis);
		outTps.markEvent();
		long finish = System.currentTimeMillis();
		latencyGauge.report(finish - sendInput, 1);
	}
}
