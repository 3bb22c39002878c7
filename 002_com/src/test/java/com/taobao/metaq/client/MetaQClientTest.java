package com.taobao.metaq.client;

import com.alibaba.rocketmq.client.consumer.PullMessageSelector;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.ServiceState;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.taobao.metaq.client.command.pandora.qos.command.ConsumerStatus;
import com.taobao.metaq.client.command.pandora.qos.command.Offline;
import com.taobao.metaq.client.command.pandora.qos.command.Online;
import com.taobao.pandora.PandoraCommandHost;

import org.apache.flink.shaded.com.alibaba.metrics.mq.Gauge;
import org.apache.flink.shaded.com.alibaba.metrics.mq.MetricManager;
import org.apache.flink.shaded.com.alibaba.metrics.mq.MetricName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The MetaQ client against the RocketMQ name server and broker that services.sh starts. */
public class MetaQClientTest {

    static final String NAMESRV = "127.0.0.1:" + System.getenv().getOrDefault("ROCKETMQ_NAMESRV_PORT", "19876");
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @ClassRule
    public static final TemporaryFolder LOGS = new TemporaryFolder();

    private static MetaProducer producer;

    @BeforeClass
    public static void startProducer() throws Exception {
        System.setProperty("rocketmq.client.logUseSlf4j", "true");
        System.setProperty("eagleeye.log.dir", LOGS.getRoot().getPath());
        producer = new MetaProducer("PID_" + RUN);
        producer.setNamesrvAddr(NAMESRV);
        producer.setTransactionCheckListener(msg -> LocalTransactionState.COMMIT_MESSAGE);
        producer.start();
    }

    @AfterClass
    public static void stopProducer() {
        producer.shutdown();
    }

    @Test
    public void testProduce() throws Exception {
        String topic = "produce_" + RUN;
        SendResult sent = producer.send(message(topic, "A", "sync", "k1"));
        assertEquals(SendStatus.SEND_OK, sent.getSendStatus());
        CountDownLatch async = new CountDownLatch(1);
        producer.send(message(topic, "A", "async", null), new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                async.countDown();
            }

            @Override
            public void onException(Throwable e) {}
        });
        assertTrue(async.await(30, TimeUnit.SECONDS));
        producer.sendOneway(message(topic, "A", "oneway", null));
        // the broker tells the name server of a topic made by its first message a moment later
        List<MessageQueue> queues = null;
        for (long deadline = System.currentTimeMillis() + 30_000; queues == null; Thread.sleep(100)) {
            try {
                queues = producer.fetchPublishMessageQueues(topic);
            } catch (MQClientException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
        }
        assertEquals(1, producer.send(message(topic, "A", "queue", null), queues.get(1)).getMessageQueue().getQueueId());
        assertEquals(2, producer.send(message(topic, "A", "selected", null),
                (mqs, msg, arg) -> mqs.get((Integer) arg), 2).getMessageQueue().getQueueId());
        producer.sendMessageInTransaction(message(topic, "A", "committed", null),
                (msg, arg) -> LocalTransactionState.COMMIT_MESSAGE, null);
        producer.sendMessageInTransaction(message(topic, "A", "rolled back", null),
                (msg, arg) -> LocalTransactionState.ROLLBACK_MESSAGE, null);

        assertEquals("sync", body(producer.viewMessage(sent.getOffsetMsgId())));
        await(() -> query(topic, "k1").equals(Collections.singletonList("sync")));
        List<String> bodies = pullAll(topic, 6);
        Collections.sort(bodies);
        assertEquals(Arrays.asList("async", "committed", "oneway", "queue", "selected", "sync"), bodies);
        // one trace line per send that has a result: none for the oneway send, one for the async send
        await(() -> publishTraceLines(topic).size() >= 6);
        List<String> traced = publishTraceLines(topic);
        assertEquals(6, traced.size());
        assertTrue(traced.toString(), traced.stream().allMatch(line -> line.contains("\u0001true\u0001SEND_OK\u0001")));
    }

    @Test
    public void testPushConsume() throws Exception {
        String tagged = "push_tag_" + RUN;
        String ordered = "push_order_" + RUN;
        List<String> concurrent = new CopyOnWriteArrayList<>();
        MetaPushConsumer consumer = new MetaPushConsumer("CID_push_" + RUN);
        consumer.setNamesrvAddr(NAMESRV);
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe(tagged, "A");
        consumer.subscribe("push_sql_" + RUN, MetaMessageSelector.bySql("a > 5"));
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            for (MessageExt msg : msgs) {
                if (body(msg).equals("back") && msg.getReconsumeTimes() == 0) {
                    try {
                        consumer.sendMessageBack(msg, 1);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                concurrent.add(body(msg) + "/" + msg.getReconsumeTimes());
            }
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        BlockingQueue<String> orderly = new LinkedBlockingQueue<>();
        MetaPushConsumer orderlyConsumer = new MetaPushConsumer("CID_orderly_" + RUN);
        orderlyConsumer.setNamesrvAddr(NAMESRV);
        orderlyConsumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        orderlyConsumer.subscribe(ordered, "*");
        orderlyConsumer.registerMessageListener((MessageListenerOrderly) (msgs, context) -> {
            msgs.forEach(msg -> orderly.add(body(msg)));
            return ConsumeOrderlyStatus.SUCCESS;
        });
        try {
            producer.send(message(tagged, "A", "a1", null));
            producer.send(message(tagged, "B", "b1", null));
            producer.send(message(tagged, "A", "back", null));
            Message low = message("push_sql_" + RUN, "S", "a3", null);
            low.putUserProperty("a", "3");
            Message high = message("push_sql_" + RUN, "S", "a9", null);
            high.putUserProperty("a", "9");
            producer.send(low);
            producer.send(high);
            for (int i = 0; i < 5; i++) {
                producer.send(message(ordered, "O", "o" + i, null), (mqs, msg, arg) -> mqs.get(0), null);
            }
            consumer.start();
            orderlyConsumer.start();
            await(() -> concurrent.size() == 4);
            List<String> got = new ArrayList<>(concurrent);
            Collections.sort(got);
            assertEquals(Arrays.asList("a1/0", "a9/0", "back/0", "back/1"), got);
            for (int i = 0; i < 5; i++) {
                assertEquals("o" + i, orderly.poll(30, TimeUnit.SECONDS));
            }

            // a suspended consumer pulls no more: a pull under way may still bring a message
            orderlyConsumer.suspend();
            producer.send(message(ordered, "O", "in flight", null), (mqs, msg, arg) -> mqs.get(0), null);
            orderly.poll(3, TimeUnit.SECONDS);
            producer.send(message(ordered, "O", "later", null), (mqs, msg, arg) -> mqs.get(0), null);
            assertNull(orderly.poll(3, TimeUnit.SECONDS));
            orderlyConsumer.resume();
            assertEquals("later", orderly.poll(30, TimeUnit.SECONDS));
        } finally {
            consumer.shutdown();
            orderlyConsumer.shutdown();
        }
    }

    @Test
    public void testPullConsume() throws Exception {
        String topic = "pull_" + RUN;
        long before = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            producer.send(message(topic, i % 2 == 0 ? "A" : "B", "m" + i, null), (mqs, msg, arg) -> mqs.get(0), null);
        }
        MetaPullConsumer consumer = new MetaPullConsumer("CID_pull_" + RUN);
        consumer.setNamesrvAddr(NAMESRV);
        consumer.start();
        try {
            MessageQueue mq = consumer.fetchSubscribeMessageQueues(topic).stream()
                    .filter(q -> q.getQueueId() == 0).findFirst().get();
            PullResult all = consumer.pullBlockIfNotFound(mq, "*", 0, 32);
            assertEquals(Arrays.asList("m0", "m1", "m2", "m3"), bodies(all));
            PullResult tagged = consumer.pull(mq, new MetaPullMessageSelector(PullMessageSelector.byTag("A").from(1).count(10)));
            assertEquals(Arrays.asList("m2"), bodies(tagged));
            assertEquals(PullStatus.NO_NEW_MSG, consumer.pull(mq, new MetaPullMessageSelector(
                    PullMessageSelector.all().from(4))).getPullStatus());

            consumer.updateConsumeOffset(mq, 3);
            consumer.getOffsetStore().persist(mq);
            // the offset goes to the broker one way, so the broker may show it a moment later
            await(() -> {
                try {
                    return consumer.fetchConsumeOffset(mq, true) == 3;
                } catch (MQClientException e) {
                    throw new AssertionError(e);
                }
            });
            assertEquals(0, consumer.searchOffset(mq, before - 60_000));
            assertEquals(3, consumer.searchOffset(mq, System.currentTimeMillis() + 60_000));
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    public void testQosCommandsMetricAndTraceLogs() throws Exception {
        String topic = "qos_" + RUN;
        String group = "CID_qos_" + RUN;
        producer.send(message(topic, "A", "q1", null));
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        MetaPushConsumer consumer = new MetaPushConsumer(group);
        consumer.setNamesrvAddr(NAMESRV);
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe(topic, "*");
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            msgs.forEach(msg -> got.add(body(msg)));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        MetaPullConsumer pullConsumer = new MetaPullConsumer("CID_qos_pull_" + RUN);
        pullConsumer.setNamesrvAddr(NAMESRV);
        System.setProperty("startMetaq", "0");
        MetaPullConsumer notStarted = new MetaPullConsumer("CID_off_" + RUN);
        notStarted.setNamesrvAddr(NAMESRV);
        notStarted.start();
        System.clearProperty("startMetaq");
        assertEquals(ServiceState.CREATE_JUST, notStarted.getDefaultMQPullConsumerImpl().getServiceState());
        consumer.start();
        pullConsumer.start();
        try {
            assertEquals("q1", got.poll(30, TimeUnit.SECONDS));
            Gauge<?> status = (Gauge<?>) MetricManager.getIMetricManager().getMetrics("metaq")
                    .get(MetricName.build("middleware.metaq.consumer.status"));
            assertEquals(1, status.getValue());

            String info = PandoraCommandHost.execute(ConsumerStatus.class, "consumerInfo " + group);
            assertTrue(info, info.startsWith("    " + group + ":{") && info.contains("isOffline:false"));
            assertTrue(PandoraCommandHost.execute(ConsumerStatus.class, "allConsumersInfo").contains(group));
            assertEquals("", PandoraCommandHost.execute(ConsumerStatus.class, "consumerInfo nobody"));
            await(() -> {
                try {
                    return PandoraCommandHost.execute(ConsumerStatus.class, "consumerProgress " + group).contains(topic);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            PandoraCommandHost.execute(Offline.class, "consumerOffline " + group);
            assertTrue(consumer.getDefaultMQPushConsumerImpl().isPause());
            PandoraCommandHost.execute(Online.class, "consumerOnline " + group);
            assertFalse(consumer.getDefaultMQPushConsumerImpl().isPause());
        } finally {
            consumer.shutdown();
            pullConsumer.shutdown();
        }
        // the send and the consume were traced
        String published = new String(Files.readAllBytes(LOGS.getRoot().toPath().resolve("metaq/mqtrace/pubTraceLog.log")),
                StandardCharsets.UTF_8);
        assertTrue(published.contains("PID_" + RUN + "\u0001" + topic + "\u0001"));
        String subscribed = new String(Files.readAllBytes(LOGS.getRoot().toPath().resolve("metaq/mqtrace/subTraceLog.log")),
                StandardCharsets.UTF_8);
        assertTrue(subscribed.contains("subBefore") && subscribed.contains("subAfter")
                && subscribed.contains(group + "\u0001" + topic + "\u0001"));
    }

    private static List<String> publishTraceLines(String topic) {
        try {
            return Files.readAllLines(LOGS.getRoot().toPath().resolve("metaq/mqtrace/pubTraceLog.log")).stream()
                    .filter(line -> line.contains("PID_" + RUN + "\u0001" + topic + "\u0001"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    @Test
    public void testCustomEventLoopsAreRefused() {
        for (Runnable set : Arrays.<Runnable>asList(
                () -> call(() -> producer.setEventLoopGroup(new Object())),
                () -> call(() -> new MetaPushConsumer("CID_loop").setEventExecutorGroup(new Object())),
                () -> call(() -> new MetaPullConsumer("CID_loop").setEventLoopGroup(new Object())))) {
            set.run();
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void call(Call call) {
        try {
            call.run();
            throw new AssertionError("a custom event loop must be refused");
        } catch (MQClientException e) {
            assertEquals(-1, e.getResponseCode());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Message message(String topic, String tag, String body, String key) {
        Message message = new Message(topic, tag, body.getBytes(StandardCharsets.UTF_8));
        if (key != null) {
            message.setKeys(key);
        }
        return message;
    }

    static String body(Message message) {
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    private static List<String> bodies(PullResult result) {
        List<String> bodies = new ArrayList<>();
        if (result.getMsgFoundList() != null) {
            result.getMsgFoundList().forEach(msg -> bodies.add(body(msg)));
        }
        return bodies;
    }

    private List<String> query(String topic, String key) {
        try {
            List<String> bodies = new ArrayList<>();
            producer.queryMessage(topic, key, 10, 0, System.currentTimeMillis() + 60_000).getMessageList()
                    .forEach(msg -> bodies.add(body(msg)));
            return bodies;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /** The bodies of the topic's messages, pulled until there are the count. */
    private static List<String> pullAll(String topic, int count) throws Exception {
        MetaPullConsumer consumer = new MetaPullConsumer("CID_check_" + UUID.randomUUID().toString().substring(0, 8));
        consumer.setNamesrvAddr(NAMESRV);
        consumer.start();
        try {
            List<String> bodies = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 30_000;
            while (bodies.size() < count && System.currentTimeMillis() < deadline) {
                bodies.clear();
                Set<MessageQueue> queues = consumer.fetchSubscribeMessageQueues(topic);
                for (MessageQueue mq : queues) {
                    bodies.addAll(bodies(consumer.pull(mq, "*", 0, 32)));
                }
                Thread.sleep(100);
            }
            return bodies;
        } finally {
            consumer.shutdown();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
