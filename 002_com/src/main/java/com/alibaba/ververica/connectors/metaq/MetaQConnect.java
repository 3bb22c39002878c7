/*
 * Static helpers that create and release MetaQ clients. The five-argument createConsumerInstance
 * shares started pull consumers through a cache keyed by topic, group, properties text and unit
 * name, counting references in consumerRef. shutdownConsumer lowers that count and shuts a
 * consumer down when it reaches zero, or at once for a consumer that was never counted. The
 * four-argument overload and createProducerInstance build new clients that the caller owns, and
 * createProperties with configureMetaQLogLocation prepare client settings and a JVM-wide log
 * location.
 */
package com.alibaba.ververica.connectors.metaq;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.ServiceState;
import com.taobao.metaq.client.MetaProducer;
import com.taobao.metaq.client.MetaPullConsumer;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQ Client Factory Class.
 */
@SuppressWarnings("squid:S2095")
public class MetaQConnect {

    /**
     * Entries are replaced but never removed here, so a shut-down consumer stays cached until the
     * next create with the same key replaces it.
     */
    private static final Map<String, MetaPullConsumer> consumerMap = new ConcurrentHashMap<>();
    private static final Map<MetaPullConsumer, Integer> consumerRef = new ConcurrentHashMap<>();
    /**
     * Guards the check-then-create sequence across both maps; the concurrent maps alone would let
     * two callers start two consumers for one key.
     */
    private static final Lock lock = new ReentrantLock();
    private static final Logger logger = LoggerFactory.getLogger(MetaQConnect.class);
    private static final int RECONNECT_BASE_INTERVAL_MS = 5000;

    /**
     * Returns a started consumer for the key, reusing a live cached one or creating it with up to
     * three start attempts. splitNum goes into the instance name but not the cache key, so splits
     * with the same topic, group, properties and unit share one consumer. Each call should be
     * paired with shutdownConsumer. The lock stays held through the backoff sleeps, so other
     * create and shutdown calls wait during them.
     */
    public static MetaPullConsumer createConsumerInstance(String topic, String consumerGroup,
                                                          Properties properties,
                                                          String unitName,
                                                          int splitNum) throws MQClientException {
        // 检查缓存中是否已经有存在的 consumer，如果有那么直接使用
        lock.lock();
        logger.info(Thread.currentThread().getName() + " get lock!");
        // String.valueOf turns null properties into the text "null", and String.join writes a null
        // unit name the same way, so null inputs still yield a key.
        String key = getConsumerCacheKey(
                topic,
                consumerGroup,
                String.valueOf(properties),
                unitName);
        MetaPullConsumer consumer = consumerMap.get(key);
        // A cached consumer that is already shut down is skipped and replaced below by a new one
        // whose count restarts at 1.
        if (null != consumer && consumer.getDefaultMQPullConsumerImpl()
                .getServiceState() != ServiceState.SHUTDOWN_ALREADY) {
            int refCount = consumerRef.getOrDefault(consumer, 0);
            consumerRef.put(consumer, refCount + 1);
            // This early return must unlock by itself because it comes before the try block whose
            // finally releases the lock.
            lock.unlock();
            logger.info(Thread.currentThread().getName() + " reuse the consumer, reference count + !" + consumerRef
                    .getOrDefault(consumer, 1));
            logger.info(Thread.currentThread().getName() + " release lock!");
            return consumer;
        }

        int currentRetry = 0;
        try {
            if (null == properties) {
                consumer = new MetaPullConsumer(consumerGroup);
            } else {
                consumer = new MetaPullConsumer(consumerGroup,
                        properties);
            }
            String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
            String instanceName = getInstanceName(runtimeName, topic, consumerGroup, String.valueOf(splitNum),
                    "" + System.nanoTime());
            consumer.setInstanceName(instanceName);
            if (!StringUtils.isNullOrWhitespaceOnly(unitName)) {
                consumer.setUnitName(unitName);
            }

            // Initializes the MetaQ consumer instance. If an exception occurs in the startup, try to start again before backoff.
            // Makes three start attempts. Backoff after attempt n is 5000 * n ms plus up to 4999
            // ms at random: 5000-9999 ms after the first failure and 10000-14999 ms after the
            // second. The third failure is rethrown.
            while (currentRetry++ < 3) {
                try {
                    consumer.start();
                    // The consumer is cached and counted only after start succeeds, so a failed
                    // start leaves no entry behind.
                    consumerMap.put(key, consumer);
                    consumerRef.put(consumer, 1);
                    logger.info(Thread.currentThread().getName() + " firstly init the consumer, reference count + ! " +
                            consumerRef.getOrDefault(consumer, 1));
                    return consumer;
                } catch (MQClientException e) {
                    logger.error("[MetaQConnect] Exception occurs in createConsumerInstance create method.", e);
                    if (currentRetry == 3) {
                        throw e;
                    }
                    logger.error("[MetaQConnect] Fail to restart consumer after " + currentRetry + " attempts.", e);
                    //Backoff
                    try {
                        // An interrupt during the sleep ends the retries with an unchecked
                        // exception; the finally block still releases the lock.
                        Thread.sleep(RECONNECT_BASE_INTERVAL_MS * currentRetry + new Random().nextInt(5000));
                    } catch (Exception e1) {
                        throw new RuntimeException(e1);
                    }
                }
            }
        } finally {
            lock.unlock();
            logger.info(Thread.currentThread().getName() + " release lock!");
        }
        return consumer;
    }

    /**
     * Uncached variant: each call builds and starts a new consumer with no retry. An
     * IllegalArgumentException from start is only logged and the consumer is still returned, while
     * an MQClientException propagates. Given to shutdownConsumer, such a consumer is shut down
     * directly because it has no reference count.
     */
    public static MetaPullConsumer createConsumerInstance(String topic, String consumerGroup,
                                                          Properties properties,
                                                          String unitName) throws MQClientException {
        MetaPullConsumer consumer;
        if (null == properties) {
            consumer = new MetaPullConsumer(consumerGroup);
        } else {
            consumer = new MetaPullConsumer(consumerGroup,
                    properties);
        }
        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
        String instanceName = getInstanceName(runtimeName, topic, consumerGroup, "" + System.nanoTime());
        consumer.setInstanceName(instanceName);
        if (!StringUtils.isNullOrWhitespaceOnly(unitName)) {
            consumer.setUnitName(unitName);
        }

        try {
            consumer.start();
        } catch (IllegalArgumentException e) {
            logger.warn(String.format("Starts the MetaQ consumer instance exception. Exception: %s.", e.getMessage()));
        }
        return consumer;
    }

    /**
     * Does nothing for null or already shut-down consumers. For a counted consumer the count drops
     * by one: 2 becomes 1 and the consumer stays up, while 1 becomes 0, which removes the count
     * and shuts it down.
     */
    public static void shutdownConsumer(MetaPullConsumer consumer) {
        if (null != consumer && consumer.getDefaultMQPullConsumerImpl()
                .getServiceState() != ServiceState.SHUTDOWN_ALREADY) {

            lock.lock();
            try {
                logger.info(Thread.currentThread().getName() + " get lock!");

                if (!consumerRef.containsKey(consumer)) {
                    logger.info(Thread.currentThread().getName() + " shutdown the consumer!");
                    consumer.shutdown();
                } else {
                    consumerRef.put(consumer, consumerRef.getOrDefault(consumer, 1) - 1);
                    logger.info(Thread.currentThread().getName() + " shutdown the consumer, reference count + !" + consumerRef
                            .getOrDefault(consumer, 1));
                    if (consumerRef.getOrDefault(consumer, 0) <= 0) {
                        consumerRef.remove(consumer);
                        logger.info(Thread.currentThread().getName() + " shutdown the consumer, reference count + !" + consumerRef
                                .getOrDefault(consumer, 0));
                        consumer.shutdown();
                    }
                }
            } finally {
                lock.unlock();
            }

            logger.info(Thread.currentThread().getName() + " release lock!");

        }
    }

    /**
     * Joins the parts with "||"; with no parts it falls back to the runtime name, "_" and the
     * current nano time.
     */
    public static String getInstanceName(String... args) {
        if (null != args && args.length > 0) {
            return String.join("||", args);
        } else {
            return ManagementFactory.getRuntimeMXBean().getName() + "_" + System.nanoTime();
        }
    }

    /**
     * Same join as getInstanceName, but gives null instead of a fallback when no parts are passed.
     */
    public static String getConsumerCacheKey(String... args) {
        if (null != args && args.length > 0) {
            return String.join("||", args);
        } else {
            return null;
        }
    }

    /**
     * Builds a producer without starting it. Its instance name has no time suffix, so producers
     * with the same id in one JVM get the same instance name.
     */
    public static MetaProducer createProducerInstance(String producerId,
                                                      Properties properties,
                                                      String unitName) {

        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        String runtimeName = runtime.getName();
        String instanceName = runtimeName + "||" + producerId;
        MetaProducer producer;
        if (null == properties) {
            producer = new MetaProducer(producerId);
        } else {
            producer = new MetaProducer(producerId, properties);
        }
        if (!StringUtils.isNullOrWhitespaceOnly(unitName)) {
            producer.setUnitName(unitName);
        }
        producer.setInstanceName(instanceName);
        return producer;
    }

    /**
     * Sets up the log location first. accessId is stored under AccessKey and accessKey under
     * SecretKey; InstanceId is added only when the lower-cased instance-id option is present and
     * not empty.
     */
    public static Properties createProperties(String accessId, String accessKey, String endpoint,
                                              DescriptorProperties descriptorProperties) {
        configureMetaQLogLocation();
        final Properties properties = new Properties();
        properties.put("OnsChannel", "ALIYUN");
        properties.put("NAMESRV_ADDR", endpoint);
        properties.put("AccessKey", accessId);
        properties.put("SecretKey", accessKey);
        properties.put("AuthEnabled", true);
        if (null != descriptorProperties && descriptorProperties.getOptionalString(MetaQOptions.MQ.OPTIONAL_INSTANCE_ID
                .key().toLowerCase()).isPresent()) {
            String instanceId = descriptorProperties.getString(MetaQOptions.MQ.OPTIONAL_INSTANCE_ID.key()
                    .toLowerCase());
            if (!instanceId.isEmpty()) {
                properties.put("InstanceId", instanceId);
            }
        }
        return properties;
    }

    /**
     * Creates /flink/log and flink.log inside it when missing, then points client logging there
     * through two system properties. mkdir creates only the last directory level and failures are
     * only logged; the properties are set regardless and apply to the whole JVM.
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored", "W-9546964-InvalidExceptionStringConcatRuleID", "W-5286129-CreateFileInHomeDirectoryRuleID"})
    public static void configureMetaQLogLocation() {
        File logDir = new File("/flink/log/");
        if (!logDir.exists()) {
            boolean isSuccess = logDir.mkdir();
            logger.info(String.format("Whether to create MetaQ client log directory successfully: %s.", isSuccess));
        }

        File clientLog = new File(logDir.getAbsolutePath(), "flink.log");
        if (!clientLog.exists()) {
            try {
                boolean isSuccess = clientLog.createNewFile();
                logger.info(String.format("Whether to create MetaQ client log file successfully: %s.", isSuccess));
            } catch (IOException e) {
                logger.warn("Create MetaQ client log exception.");
            }
        }

        System.setProperty("JM.LOG.ROOT", "/flink/log");
        System.setProperty("JM.LOG.FILE.NAME", "flink.log");
    }
}
