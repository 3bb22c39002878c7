package com.alibaba.ververica.connectors.metaq.sink;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.ververica.connectors.common.MetricUtils;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;
import com.alibaba.ververica.connectors.common.util.ConnectionPool;
import com.alibaba.ververica.connectors.metaq.MetaQConnect;
import com.taobao.metaq.client.MetaProducer;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.metrics.Meter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Output format of Metaq.
 */
public class MetaQOutputFormat extends RichOutputFormat<List<MessageExt>> {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(MetaQOutputFormat.class);

	private static final long DEFAULT_RETRY_TIMES = 10;
	private static final long DEFAULT_SLEEP_TIME = 1000;

	/**
	 * Topic of the Metaq.
	 */
	private final String topicName;

	/**
	 * producerGroup of the Metaq.
	 */
	private final String producerGroup;

	/**
	 * Unit name ("" for default unit).
	 */
	private String unitName;


	/**
	 * Max number of retry before method fails in case of Metaq error; below 1, one attempt is made.
	 */
	private long retryTimes;

	/**
	 * Base sleep time (milliseconds) between attempts in case of Metaq error; the n-th wait is
	 * sleepTime * n plus a random jitter of up to 5 seconds.
	 */
	private long sleepTime;

	/**
	 *  metaq properties
	 */
	private Properties mqProperties;

	/**
	 * Pool key built in open and kept so close removes the same entry.
	 */
	private String producerConfig;

	/**
	 * Metaq client.
	 */
	private transient MetaProducer metaProducer;

	/**
	 * Keyed by producerConfig, which open builds and close removes.
	 */
	private static final ConnectionPool<MetaProducer> producerPool = new ConnectionPool<>();

	/**
	 * Runtime performance counters.
	 */
	private Meter outTps;
	private Meter outBps;
	private SimpleGauge latencyGauge;

	/**
	 * retryTimes and sleepTime take their defaults, and unitName and mqProperties stay null unless
	 * set before open.
	 */
	public MetaQOutputFormat(String topicName, String producerGroup) {
		this(topicName, producerGroup, null, DEFAULT_RETRY_TIMES, DEFAULT_SLEEP_TIME);
	}

	public MetaQOutputFormat(String topicName, String producerGroup, String unitName, long retryTimes, long sleepTime) {
		this.topicName = topicName;
		this.producerGroup = producerGroup;
		this.unitName = unitName;
		this.retryTimes = retryTimes;
		this.sleepTime = sleepTime;
	}

	public MetaQOutputFormat(String topicName, String producerGroup, String unitName, long retryTimes, long sleepTime, Properties mqProperties) {
		this.topicName = topicName;
		this.producerGroup = producerGroup;
		this.unitName = unitName;
		this.retryTimes = retryTimes;
		this.sleepTime = sleepTime;
		this.mqProperties = mqProperties;
	}

	/**
	 * Set metaq unitName.
	 */
	public MetaQOutputFormat setUnitName(String unitName) {
		this.unitName = unitName;
		return this;
	}

	public MetaQOutputFormat setRetryTimes(long retryTimes) {
		this.retryTimes = retryTimes;
		return this;
	}

	public MetaQOutputFormat setSleepTime(long sleepTime) {
		this.sleepTime = sleepTime;
		return this;
	}

	/**
	 * Connect to the Metaq broker, reusing a pooled producer with the same configuration if present.
	 * @param taskNumber The number of the parallel instance.
	 * @param numTasks The number of parallel instances.
	 */
	@Override
	public void open(int taskNumber, int numTasks) {
		// The pool is static and shared by every instance in the JVM, so lookup, creation and
		// insertion happen under a class-wide lock to stop two tasks creating producers for the
		// same key.
		synchronized (MetaQOutputFormat.class) {
			// Instances whose properties, unit, group and topic all render to the same string
			// share one producer.
			producerConfig = mqProperties + unitName + producerGroup + topicName;
			if (!producerPool.contains(producerConfig)) {
				for (int i = 0; i < Math.max(retryTimes, 1); ++i) {
					try {
						metaProducer = MetaQConnect
								.createProducerInstance(producerGroup, mqProperties, unitName);
						metaProducer.start();
						// 1024 * 1024 * 4 = 4,194,304 bytes per message.
						metaProducer.setMaxMessageSize(1024 * 1024 * 4);
						break;
					} catch (MQClientException e) {
						logger.error("[MetaQOutputFormat] MetaProducer connects to MetaQ failed.", e);
						try {
							// The wait before the next attempt is sleepTime * i plus 0-4999 ms of
							// jitter. With sleepTime 1000, the first retry waits 0-4999 ms and the
							// third waits 2000-6999 ms.
							Thread.sleep((sleepTime * i + ThreadLocalRandom.current().nextInt(5000)));
						} catch (InterruptedException interrupted) {
							throw new RuntimeException(interrupted);
						}
						// The connect error is raised only after the last of retryTimes attempts (one
						// if retryTimes is below 1) has failed and its wait has passed.
						if (i >= retryTimes - 1) {
							ErrorUtils.throwException(ConnectorErrors.INST.mqConnectError(), e);
						}
					}
				}
				// Stored under producerConfig so later opens with the same key reuse this producer
				// instead of starting another.
				producerPool.put(producerConfig, metaProducer);
			} else {
				metaProducer = producerPool.get(producerConfig);
			}
		}

		outTps = MetricUtils.registerNumRecordsOutRate(getRuntimeContext());
		outBps = MetricUtils.registerNumBytesOutRate(getRuntimeContext(), "metaq");
		latencyGauge = MetricUtils.registerCurrentSendTime(getRuntimeContext());
	}

	/**
	 * Write a record to the Metaq broker.
	 * @param record The records to write to the Metaq broker.
	 */
	@Override
	public void writeRecord(List<MessageExt> record) {
		for (MessageExt message : record) {
			// Every message goes to this format's topic, whatever topic it carried before.
			message.setTopic(topicName);

			boolean isSendSuccess = true;
			String errorMessage = "";
			long timeStartWriting = System.currentTimeMillis();
			// Each message gets up to retryTimes attempts, and at least one. A SEND_OK result breaks
			// out before the wait.
			for (long retry = 0; retry < Math.max(retryTimes, 1); ++retry) {
				try {
					SendResult result = metaProducer.send(message);
					if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
						isSendSuccess = true;
						break;
					} else {
						logger.warn(String.format("[MetaQOutputFormat] Result of writing MetaQ message record is %s.",
								result.getSendStatus().toString()));
						isSendSuccess = false;
					}
				} catch (MQClientException e) {
					logger.error("[MetaQOutputFormat] MetaQ client exception.", e);
					isSendSuccess = false;
					errorMessage = e.getErrorMessage();
				} catch (RemotingException e) {
					logger.error("[MetaQOutputFormat] Remoting exception.", e);
					isSendSuccess = false;
					errorMessage = e.getMessage();
				} catch (MQBrokerException e) {
					logger.error("[MetaQOutputFormat] MQ broker exception.", e);
					isSendSuccess = false;
					errorMessage = e.getErrorMessage();
				} catch (Exception e) {
					logger.error("[MetaQOutputFormat] Other exception.", e);
					isSendSuccess = false;
					errorMessage = e.getMessage();
				}
				try {
					// The wait after failed attempt n (counting from 1) is sleepTime * n plus
					// 0-4999 ms. With sleepTime 1000 that is 1000-5999 ms after the first and
					// 2000-6999 ms after the second.
					Thread.sleep((sleepTime * (retry + 1) + ThreadLocalRandom.current().nextInt(5000)));
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			if (isSendSuccess) {
				long end = System.currentTimeMillis();
				// Latency runs from the first attempt, so it includes any retry waits.
				latencyGauge.report(end - timeStartWriting, 1);
				outTps.markEvent();
				// The byte meter counts the message body only.
				outBps.markEvent(message.getBody().length);
			} else {
				long retryingTimeCost = System.currentTimeMillis() - timeStartWriting;
				ErrorUtils.throwException(ConnectorErrors.INST.mqWriteError(String.valueOf(retryTimes),
						String.format(
								"[MetaQOutputFormat] Retrying cost [%d] ms, exceed timeout threshold [%d] * [%d] ms. Error Message: [%s].",
								retryingTimeCost, retryTimes, sleepTime, errorMessage)));
			}
		}
	}

	@Override
	public void configure(Configuration configuration) {

	}

	@Override
	public void close() {
		synchronized (MetaQOutputFormat.class) {
			// remove current producer
			if (producerPool.remove(producerConfig)) {
				if (metaProducer != null) {
					metaProducer.shutdown();
					metaProducer = null;
				}
			}
		}
	}

	/**
	 * Builder for a {@link MetaQOutputFormat}.
	 */
	public static class Builder {
		private String topicName;
		private String producerGroup;
		private String unitName;
		/**
		 * The Builder has the defaults of the two-argument constructor.
		 */
		private long retryTimes = DEFAULT_RETRY_TIMES;
		private long sleepTime = DEFAULT_SLEEP_TIME;
		private Properties mqProperties = null;

		void checkUserParameter(String target, String key) {
			// Rejects null and empty strings.
			if (StringUtils.isEmpty(target)) {
				ErrorUtils.throwException(ConnectorErrors.INST.tableDDLConfigError(topicName, key));
			}
		}

		void checkIntervalParameter(long target, String key) {
			// Rejects negative values only, so zero is accepted.
			if (target < 0) {
				ErrorUtils.throwException(ConnectorErrors.INST.tableDDLConfigError(topicName, key));
			}
		}

		public Builder setTopicName(String topicName) {
			checkUserParameter(topicName, "topicName");
			this.topicName = topicName;
			return this;
		}

		public Builder setProducerGroup(String producerGroup) {
			checkUserParameter(producerGroup, "producerGroup");
			this.producerGroup = producerGroup;
			return this;
		}

		public Builder setUnitName(String unitName) {
			this.unitName = unitName;
			return this;
		}

		public Builder setRetryTimes(long retryTimes) {
			checkIntervalParameter(retryTimes, "retryTimes");
			this.retryTimes = retryTimes;
			return this;
		}

		public Builder setSleepTime(long sleepTime) {
			checkIntervalParameter(sleepTime, "sleepTime");
			this.sleepTime = sleepTime;
			return this;
		}

		public Builder setMqProperties(Properties mqProperties) {
			this.mqProperties = mqProperties;
			return this;
		}


		public MetaQOutputFormat build() {
			return new MetaQOutputFormat(
					topicName,
					producerGroup,
					unitName,
					retryTimes,
					sleepTime,
					mqProperties
			);
		}
	}
}
