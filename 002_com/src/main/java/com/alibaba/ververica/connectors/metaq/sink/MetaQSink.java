package com.alibaba.ververica.connectors.metaq.sink;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;

import java.util.List;

/**
 * SinkFunction to send metaq messages from Flink Java/Scala DataStream API.
 */
public class MetaQSink extends OutputFormatSinkFunction<List<MessageExt>> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param topicName topicName of the Metaq.
	 * @param producerGroup producerGroup of the Metaq.
	 */
	public MetaQSink(String topicName, String producerGroup) {
		// retryTimes and sleepTime take the format's defaults unless the setters below are used.
		super(new MetaQOutputFormat(topicName, producerGroup));
	}

	/**
	 * @param topicName topicName of the Metaq.
	 * @param producerGroup producerGroup of the Metaq.
	 * @param unitName Unit name ("" for default unit).
	 * @param retryTimes Max number of retry before method fails in case of Metaq error.
	 * @param sleepTime Base sleep time (milliseconds) between attempts in case of Metaq error; the n-th wait is
	 *                 sleepTime * n plus a random jitter of up to 5 seconds.
	 */
	public MetaQSink(String topicName, String producerGroup, String unitName, long retryTimes, long sleepTime) {
		// Values are passed through without the Builder's negative check.
		super(new MetaQOutputFormat(topicName, producerGroup, unitName, retryTimes, sleepTime));
	}

	/**
	 * Set metaq unitName.
	 */
	public MetaQSink setUnitName(String unitName) {
		((MetaQOutputFormat) getOutputFormat()).setUnitName(unitName);
		return this;
	}

	/**
	 * These setters change the wrapped format in place, so they must be called before it is
	 * opened. retryTimes and sleepTime are read on every write.
	 */
	public MetaQSink setRetryTimes(long retryTimes) {
		((MetaQOutputFormat) getOutputFormat()).setRetryTimes(retryTimes);
		return this;
	}

	public MetaQSink setSleepTime(long sleepTime) {
		((MetaQOutputFormat) getOutputFormat()).setSleepTime(sleepTime);
		return this;
	}
}
