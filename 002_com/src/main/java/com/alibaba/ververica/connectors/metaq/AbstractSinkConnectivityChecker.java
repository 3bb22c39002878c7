/*
 * Checks, within a time limit, that a MetaQ sink can reach its broker. checkConnectivity hands the
 * check to one shared worker thread and schedules a timeout on one shared timer thread. Whichever
 * completes the returned future first wins, and a timeout also cancels the worker. The check
 * normalizes the option keys through the subclass's sink factory and validates the topic and
 * producer group. Up to five times it then starts a producer, asks for the topic's publish queues
 * and shuts the producer down. A thrown ValidationException ends the check at once; other failures
 * and an empty queue list are retried, and the last of them completes the future.
 */
package com.alibaba.ververica.connectors.metaq;

import com.alibaba.ververica.connectors.common.precheck.SinkConnectivityChecker;
import com.alibaba.ververica.connectors.common.util.FactoryOptionUtil;
import com.alibaba.ververica.connectors.common.util.StringUtils;
import com.taobao.metaq.client.MetaProducer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.util.concurrent.ExecutorThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checker for sink connectors to check the connectivity with the broker: a producer of the table's
 * group must find the queues of its topic. Checks run one at a time, each with up to five attempts.
 */
public abstract class AbstractSinkConnectivityChecker implements SinkConnectivityChecker {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSinkConnectivityChecker.class);

    /**
     * Static, so every checker in the JVM shares one worker and checks queue behind each other; a
     * queued check's timeout already counts while it waits.
     */
    private static final ExecutorService executorService =
            Executors.newSingleThreadExecutor(new ExecutorThreadFactory());
    /**
     * One timer thread serves the timeouts of every checker.
     */
    private static final ScheduledExecutorService scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(new ExecutorThreadFactory());

    /**
     * The first %s is the topic; the second is the failure's message, or the TimeoutException
     * class name on timeout.
     */
    public static final String CHECK_CONNECTIVITY_DISCONNECTED =
            "Check the connectivity of MetaQ sink [topic: %s] disconnected, exception: [%s].";

    /**
     * Raw options as the caller gave them; check() normalizes their key case before reading them.
     */
    private final Map<String, String> tableOptions;

    public AbstractSinkConnectivityChecker(Map<String, String> tableOptions) {
        this.tableOptions = tableOptions;
    }

    /**
     * Supplies the option set used to normalize keys and the getMQProperties that builds the
     * producer's client properties.
     */
    public abstract AbstractDynamicTableSinkFactory getTableSinkFactory();

    @Override
    public CompletableFuture<Void> checkConnectivity(long timeoutMs) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // The check completes the result itself; the returned Future is kept only so the timer can
        // cancel the worker.
        Future<?> future = executorService.submit(() -> check(result));
        scheduledExecutorService.schedule(
                () -> {
                    // completeExceptionally returns false when the check has already finished, so
                    // a finished result is neither overwritten nor followed by a cancel.
                    if (result.completeExceptionally(
                            new TimeoutException(
                                    String.format(
                                            CHECK_CONNECTIVITY_DISCONNECTED,
                                            tableOptions.get(MetaQOptions.MetaQBase.TOPIC_NAME.key()),
                                            TimeoutException.class.getName())))) {
                        // cancel(true) interrupts a running check, or stops a still-queued one
                        // from ever running, so later checks are not held behind it.
                        future.cancel(true);
                    }
                },
                timeoutMs,
                TimeUnit.MILLISECONDS);
        // Returned at once; completion comes later from the worker or the timer.
        return result;
    }

    private void check(CompletableFuture<Void> result) {
        AbstractDynamicTableSinkFactory sinkFactory = getTableSinkFactory();
        // Keys are normalized the way the sink factory expects before any typed option is read
        // from them.
        Map<String, String> tableProps =
                FactoryOptionUtil.normalizeOptionCaseAsFactory(sinkFactory, tableOptions);
        Configuration tableConfig = Configuration.fromMap(tableProps);
        // Read before validation so the final warning can name it; it may be null when the topic
        // option is missing.
        String topic = tableConfig.get(MetaQOptions.MetaQBase.TOPIC_NAME);
        Exception exception = null;
        // Five attempts in a row, with no pause between them.
        for (int attempt = 0; attempt < 5; attempt++) {
            // Each attempt gets its own producer, which the finally block shuts down whether the
            // attempt succeeds or fails.
            MetaProducer producer = null;
            try {
                // Validation sits inside the loop, but a failure leaves on the first attempt
                // through the ValidationException branch.
                validateRequiredOptions(tableConfig);
                DescriptorProperties descriptorProperties = new DescriptorProperties();
                descriptorProperties.putProperties(tableProps);
                producer =
                        MetaQConnect.createProducerInstance(
                                tableConfig.get(MetaQOptions.MetaQBase.PRODUCER_GROUP),
                                sinkFactory.getMQProperties(descriptorProperties),
                                tableConfig.get(MetaQOptions.MetaQBase.OPTIONAL_UNIT_NAME));
                producer.start();
                // Success needs at least one publish queue.
                if (!producer.fetchPublishMessageQueues(topic).isEmpty()) {
                    result.complete(null);
                    return;
                }
                // This ValidationException is only stored, not thrown, so an empty queue list is
                // retried like any other failure.
                exception = new ValidationException(String.format("Topic [%s] has no message queue.", topic));
            } catch (ValidationException e) {
                // Any thrown ValidationException ends the check at once, without further attempts.
                result.completeExceptionally(e);
                return;
            } catch (Exception e) {
                // Other failures, e.g. from start() or the queue lookup, are kept, and the next
                // attempt runs.
                exception = e;
            } finally {
                if (producer != null) {
                    producer.shutdown();
                }
            }
        }
        // Reached only after five failed attempts, each of which set exception, so it is non-null
        // here.
        logger.warn(String.format(CHECK_CONNECTIVITY_DISCONNECTED, topic, exception.getMessage()));
        result.completeExceptionally(exception);
    }

    @Override
    public void close() {}

    /** Throws ValidationException for a null or empty topic or producer group. */
    public void validateRequiredOptions(Configuration tableConfig) {
        // The topic is checked before the producer group, so when both are missing only the topic
        // is reported.
        if (StringUtils.isEmpty(tableConfig.get(MetaQOptions.MetaQBase.TOPIC_NAME))) {
            throw new ValidationException(
                    String.format(
                            AbstractSourceConnectivityChecker.MISSING_REQUIRED_OPTION,
                            MetaQOptions.MetaQBase.TOPIC_NAME.key()));
        }
        if (StringUtils.isEmpty(tableConfig.get(MetaQOptions.MetaQBase.PRODUCER_GROUP))) {
            throw new ValidationException(
                    String.format(
                            AbstractSourceConnectivityChecker.MISSING_REQUIRED_OPTION,
                            MetaQOptions.MetaQBase.PRODUCER_GROUP.key()));
        }
    }
}
