/*
 * Checks that a MetaQ topic is reachable by building a pull consumer from the table options and
 * asking it for the topic's message queues, reporting the outcome through a CompletableFuture.
 * checkConnectivity(long) hands the work to a shared single-thread executor and arms a shared
 * scheduler that fails the future with a TimeoutException and interrupts the worker if it is still
 * pending after timeoutMs. The worker retries, shuts down each consumer it creates, and completes
 * the future normally once it sees a positive queue count. Subclasses supply the table source
 * factory that getMetaConsumer uses to normalize options and build client properties.
 */
package com.alibaba.ververica.connectors.metaq;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.ServiceState;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.ververica.connectors.common.precheck.SourceConnectivityChecker;
import com.alibaba.ververica.connectors.common.util.FactoryOptionUtil;
import com.alibaba.ververica.connectors.common.util.StringUtils;
import com.taobao.metaq.client.MetaPullConsumer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.util.concurrent.ExecutorThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checker for source connectors to check the connectivity with the data source.
 */
public abstract class AbstractSourceConnectivityChecker implements SourceConnectivityChecker {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSourceConnectivityChecker.class);

    private final Map<String, String> tableOptions;

    /**
     * Static and shared by every checker instance: one worker thread with an unbounded queue, so
     * checks run one at a time in submission order and extra requests wait instead of being
     * rejected.
     */
    private static final ExecutorService executorService = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            new ExecutorThreadFactory());

    /**
     * Also static and single-threaded; it only fires the per-check timeouts.
     */
    private static final ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(
            1,
            new ExecutorThreadFactory());

    public static final String MISSING_REQUIRED_OPTION = "Required option '%s' is missing.";
    public static final String CHECK_CONNECTIVITY_CONNECTED =
            "Check the connectivity of MetaQ source [topic: %s] connected.";
    public static final String CHECK_CONNECTIVITY_DISCONNECTED =
            "Check the connectivity of MetaQ source [topic: %s] disconnected, exception: [%s].";

    public AbstractSourceConnectivityChecker(Map<String, String> tableOptions) {
        this.tableOptions = tableOptions;
    }

    @Override
    public CompletableFuture<Void> checkConnectivity(
            long timeoutMs) {
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();

        String topicName = tableOptions.get(MetaQOptions.MetaQBase.TOPIC_NAME.key());

        // The timeout below is armed at submission, so a check still queued behind another one
        // counts its waiting time against timeoutMs.
        Future<?> future = executorService.submit(() -> checkConnectivity(completableFuture, topicName));

        scheduledExecutorService.schedule(() -> {
            // If the worker has already settled the future this does nothing; otherwise the
            // timeout wins, and a later complete call from the worker has no effect because a
            // CompletableFuture completes only once.
            if (!completableFuture.isDone()) {
                completableFuture.completeExceptionally(new TimeoutException(
                        String.format(
                                CHECK_CONNECTIVITY_DISCONNECTED,
                                topicName,
                                TimeoutException.class.getName())));
                // Interrupts the worker if it is running, or keeps the task from running if it has
                // not started, so the single executor thread moves on to the next check.
                future.cancel(true);
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);

        return completableFuture;
    }

    @Override
    public void close() {
    }

    /**
     * Runs on the executor thread. Each attempt builds a fresh consumer and counts the topic's
     * message queues, and the finally block shuts that consumer down. The loop stops on a positive
     * count, on a ValidationException (missing options are not retried), or after five attempts,
     * since retryTimes is tested before it is incremented and values 0 through 4 pass. Attempts
     * follow each other with no pause.
     */
    @SuppressWarnings("W-9564756-ReplaceEmptyCatchBlockRuleID")
    public void checkConnectivity(CompletableFuture<Void> completableFuture, String topicName) {

        int partitionCount = 0;
        int retryTimes = 0;
        Exception exception = null;
        while (partitionCount == 0 && !(exception instanceof ValidationException) && retryTimes++ < 5) {
            MetaPullConsumer metaConsumer = null;
            try {
                metaConsumer = getMetaConsumer();
                Set<MessageQueue> messageQueues = metaConsumer.fetchSubscribeMessageQueues(topicName);
                partitionCount = CollectionUtils.isEmpty(messageQueues) ? 0 : messageQueues.size();
            } catch (Exception e) {
                // Keeps only the latest failure; if a later attempt returns no queues, this
                // earlier exception is still the one reported.
                exception = e;
            } finally {
                try {
                    // A failure while shutting down is only logged, so it cannot replace the
                    // result of the check.
                    if (metaConsumer != null && metaConsumer.getDefaultMQPullConsumerImpl().getServiceState() != ServiceState.SHUTDOWN_ALREADY) {
                        metaConsumer.shutdown();
                    }
                } catch (Exception e) {
                    logger.warn("Ignore exception when connectivity checker shuts down MetaQ consumer.", e);
                }
            }
        }

        if (partitionCount > 0) {
            logger.info(String.format(CHECK_CONNECTIVITY_CONNECTED, topicName));
            completableFuture.complete(null);
        } else {
            // Reached with no exception only when every attempt returned an empty or null queue
            // set.
            if (exception == null) {
                exception = new ValidationException(String.format("Topic [%s] has no message queue.", topicName));
            }
            logger.warn(String.format(CHECK_CONNECTIVITY_DISCONNECTED, topicName, exception.getMessage()));
            completableFuture.completeExceptionally(exception);
        }
    }

    public abstract AbstractDynamicTableSourceFactory getTableSourceFactory();

    /**
     * Builds a new, started consumer through the uncached MetaQConnect overload, so the caller
     * owns it and must shut it down. Option keys are normalized first and then topic and consumer
     * group are checked, so a missing one fails with ValidationException before any client is
     * created.
     */
    public MetaPullConsumer getMetaConsumer() throws MQClientException {
        AbstractDynamicTableSourceFactory sourceFactory = getTableSourceFactory();
        Map<String, String> tableProps =
                FactoryOptionUtil.normalizeOptionCaseAsFactory(sourceFactory, tableOptions);
        Configuration tableConfig = Configuration.fromMap(tableProps);
        validateRequiredOptions(tableConfig);
        DescriptorProperties descriptorProperties = new DescriptorProperties();
        descriptorProperties.putProperties(tableProps);
        return MetaQConnect.createConsumerInstance(
                tableConfig.get(MetaQOptions.MetaQBase.TOPIC_NAME),
                tableConfig.getString(MetaQOptions.MetaQBase.CONSUMER_GROUP),
                sourceFactory.getMQProperties(descriptorProperties),
                tableConfig.getString(MetaQOptions.MetaQBase.OPTIONAL_UNIT_NAME));
    }

    /**
     * Null and empty values are treated alike; only topic name and consumer group are checked
     * here.
     */
    public void validateRequiredOptions(Configuration tableConfig) {
        if (StringUtils.isEmpty(tableConfig.get(MetaQOptions.MetaQBase.TOPIC_NAME))) {
            throw new ValidationException(String.format(MISSING_REQUIRED_OPTION, MetaQOptions.MetaQBase.TOPIC_NAME.key()));
        }

        if (StringUtils.isEmpty(tableConfig.getString(MetaQOptions.MetaQBase.CONSUMER_GROUP))) {
            throw new ValidationException(String.format(MISSING_REQUIRED_OPTION, MetaQOptions.MetaQBase.CONSUMER_GROUP.key()));
        }
    }
}
