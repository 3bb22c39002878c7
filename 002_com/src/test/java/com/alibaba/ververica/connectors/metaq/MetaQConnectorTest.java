package com.alibaba.ververica.connectors.metaq;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.ServiceState;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.ververica.connectors.common.precheck.ConnectivityCheckerFactory;
import com.alibaba.ververica.connectors.metaq.sink.MetaQSink;
import com.alibaba.ververica.connectors.metaq.source.legacy.MetaQSourceFunction;
import com.taobao.metaq.client.MetaProducer;
import com.taobao.metaq.client.MetaPullConsumer;

import org.apache.flink.api.common.typeinfo.TypeHint;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableResult;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The metaq and mq tables, checkers and DataStream functions against the brokers that services.sh starts. */
public class MetaQConnectorTest {

    static final String NAMESRV = "127.0.0.1:" + System.getenv().getOrDefault("ROCKETMQ_NAMESRV_PORT", "19876");
    static final String ACL_NAMESRV =
            "127.0.0.1:" + System.getenv().getOrDefault("ROCKETMQ_ACL_NAMESRV_PORT", "19877");
    /** The options of an mq table on the broker that checks ACL. */
    static final String MQ_ACCESS =
            "'accessId' = 'RocketMQ', 'accessKey' = '12345678', 'endpoint' = '" + ACL_NAMESRV + "'";
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    static MetaProducer producer;

    @BeforeClass
    public static void start() throws Exception {
        // a metaq table's client finds the name server in this property
        System.setProperty("rocketmq.namesrv.addr", NAMESRV);
        System.setProperty("rocketmq.client.logUseSlf4j", "true");
        System.setProperty("eagleeye.log.dir", "target/eagleeye");
        producer = new MetaProducer("PID_test_" + RUN);
        producer.start();
    }

    @AfterClass
    public static void stop() {
        producer.shutdown();
    }

    static TableEnvironment tableEnvironment() {
        TableEnvironment tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        tEnv.getConfig().set("parallelism.default", "2");
        return tEnv;
    }

    /** Sends the body to each of the topic's queues in turn, with the tag and, if given, the key. */
    static void send(String topic, String tag, String key, String... bodies) throws Exception {
        for (String body : bodies) {
            Message message = new Message(topic, tag, body.getBytes(StandardCharsets.UTF_8));
            if (key != null) {
                message.setKeys(key + body.charAt(0));
            }
            message.putUserProperty("p", "v");
            producer.send(message);
        }
    }

    static String time(long epochMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochMillis));
    }

    static List<String> read(CloseableIterator<Row> rows, int count) {
        List<String> read = new ArrayList<>();
        while (read.size() < count && rows.hasNext()) {
            read.add(rows.next().toString());
        }
        Collections.sort(read);
        return read;
    }

    /** The messages of the topic, pulled until there are the count. */
    static List<MessageExt> pull(String topic, int count, Properties properties) throws Exception {
        MetaPullConsumer consumer =
                MetaQConnect.createConsumerInstance(topic, "CID_check_" + UUID.randomUUID(), properties, null);
        try {
            List<MessageExt> messages = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 30_000;
            while (messages.size() < count && System.currentTimeMillis() < deadline) {
                messages.clear();
                try {
                    for (MessageQueue queue : consumer.fetchSubscribeMessageQueues(topic)) {
                        List<MessageExt> found = consumer.pull(queue, "*", 0, 32).getMsgFoundList();
                        messages.addAll(found == null ? Collections.emptyList() : found);
                    }
                } catch (MQClientException e) {
                    // the topic is made by its first message
                }
                Thread.sleep(100);
            }
            return messages;
        } finally {
            consumer.shutdown();
        }
    }

    static List<String> describe(List<MessageExt> messages) {
        return messages.stream()
                .map(m -> new String(m.getBody(), StandardCharsets.UTF_8) + "|" + m.getTags() + "|" + m.getKeys())
                .sorted()
                .collect(Collectors.toList());
    }

    @Test(timeout = 120_000)
    public void testLegacySourceReadsRowsWithMetadata() throws Exception {
        String topic = "src_" + RUN;
        send(topic, "TA", "k", "a\u00011", "b\u00012\nc\u00013");
        send(topic, "TA", null, "d\u0001x");
        send(topic, "TB", "k", "e\u00015");
        TableEnvironment tEnv = tableEnvironment();
        tEnv.executeSql("CREATE TABLE s (name STRING, amount INT, tp STRING METADATA FROM 'topic' VIRTUAL, "
                + "tags STRING METADATA FROM 'tags' VIRTUAL, ks STRING METADATA FROM 'keys' VIRTUAL, "
                + "props MAP<STRING, STRING> METADATA FROM 'properties' VIRTUAL) WITH ('connector' = 'metaq', "
                + "'TOPIC' = '" + topic + "', 'consumerGroup' = 'CID_" + topic + "', 'tag' = 'TA')");
        try (CloseableIterator<Row> rows =
                tEnv.executeSql("SELECT name, amount, tp = '" + topic + "', tags, ks, props['p'] FROM s").collect()) {
            // lines and fields split, a field that is no number is null, another tag is not read
            assertEquals(List.of(
                    "+I[a, 1, true, TA, ka, v]", "+I[b, 2, true, TA, kb, v]",
                    "+I[c, 3, true, TA, kb, v]", "+I[d, null, true, TA, null, v]"), read(rows, 4));
        }
    }

    @Test(timeout = 120_000)
    public void testLegacySourceEndsAtEndTime() throws Exception {
        String topic = "end_" + RUN;
        send(topic, "T", null, "a\u00011", "b\u00012");
        long endTime = (System.currentTimeMillis() / 1000 + 3) * 1000;
        TableEnvironment tEnv = tableEnvironment();
        tEnv.executeSql("CREATE TABLE s (name STRING, amount INT) WITH ('connector' = 'metaq', 'topic' = '"
                + topic + "', 'consumerGroup' = 'CID_" + topic + "', 'pullIntervalMs' = '100', "
                + "'endTime' = '" + time(endTime) + "', 'exitAfterFinish' = 'true')");
        try (CloseableIterator<Row> rows = tEnv.executeSql("SELECT * FROM s").collect()) {
            assertEquals(List.of("+I[a, 1]", "+I[b, 2]"), read(rows, 2));
            while (System.currentTimeMillis() <= endTime) {
                Thread.sleep(100);
            }
            // a queue ends at its first message stored after the end time
            for (MessageQueue queue : producer.fetchPublishMessageQueues(topic)) {
                producer.send(new Message(topic, "T", "late\u00019".getBytes(StandardCharsets.UTF_8)), queue);
            }
            assertFalse(rows.hasNext());
        }
        // a past range: the first message after the end time comes in the batch of earlier ones
        try (CloseableIterator<Row> rows = tEnv.executeSql("SELECT * FROM s").collect()) {
            assertEquals(List.of("+I[a, 1]", "+I[b, 2]"), read(rows, 2));
            assertFalse(rows.hasNext());
        }
    }

    @Test(timeout = 120_000)
    public void testSinkWritesMessages() throws Exception {
        String topic = "sink_" + RUN;
        TableEnvironment tEnv = tableEnvironment();
        tEnv.executeSql("CREATE TABLE k (name STRING, amount INT, kind STRING) WITH ('connector' = 'metaq', "
                + "'topic' = '" + topic + "', 'producerGroup' = 'PID_" + topic + "', 'isDynamicTag' = 'true', "
                + "'dynamicTagColumn' = 'kind', 'dynamicTagColumnWriteIncluded' = 'false', "
                + "'keyColumns' = 'name,amount', 'writeKeysToBody' = 'true', 'fieldDelimiter' = ',', "
                // no retries still makes one attempt
                + "'retryTimes' = '0')");
        tEnv.executeSql("INSERT INTO k VALUES ('a', 1, 'x'), ('b', CAST(NULL AS INT), 'y')").await();
        assertEquals(List.of("a,1|x|a 1", "b,|y|b "), describe(pull(topic, 2, null)));
    }

    @Test(timeout = 120_000)
    public void testMqSinkAndSourceSignTheirRequests() throws Exception {
        String topic = "mq_" + RUN;
        TableEnvironment tEnv = tableEnvironment();
        tEnv.executeSql("CREATE TABLE k (name STRING, amount INT) WITH ('connector' = 'mq', 'topic' = '" + topic
                + "', 'producerGroup' = 'PID_" + topic + "', 'tag' = 'T', " + MQ_ACCESS + ")");
        tEnv.executeSql("INSERT INTO k VALUES ('a', 1), ('b', 2)").await();
        tEnv.executeSql("CREATE TABLE s (name STRING, amount INT, tags STRING METADATA FROM 'tags') WITH ("
                + "'connector' = 'mq', 'topic' = '" + topic + "', 'consumerGroup' = 'CID_" + topic
                + "', 'pullIntervalMs' = '100', " + MQ_ACCESS + ")");
        try (CloseableIterator<Row> rows = tEnv.executeSql("SELECT * FROM s").collect()) {
            assertEquals(List.of("+I[a, 1, T]", "+I[b, 2, T]"), read(rows, 2));
        }
    }

    @Test(timeout = 120_000)
    public void testConnectivityCheckers() throws Exception {
        String topic = "check_" + RUN;
        send(topic, "T", null, "a");
        ConnectivityCheckerFactory<?, ?> metaq = FactoryUtil.discoverFactory(
                getClass().getClassLoader(), ConnectivityCheckerFactory.class, "metaq");
        ConnectivityCheckerFactory<?, ?> mq = FactoryUtil.discoverFactory(
                getClass().getClassLoader(), ConnectivityCheckerFactory.class, "mq");
        Map<String, String> source = Map.of("topic", topic, "CONSUMERGROUP", "CID_" + topic);
        Map<String, String> sink = Map.of("topic", topic, "producerGroup", "PID_check_" + topic);
        Map<String, String> mqSource = new HashMap<>(source);
        mqSource.putAll(Map.of("accessId", "RocketMQ", "accessKey", "12345678", "endpoint", ACL_NAMESRV));
        metaq.createSourceConnectivityChecker(source).checkConnectivity(30_000).get();
        metaq.createSinkConnectivityChecker(sink).checkConnectivity(30_000).get();
        MetaProducer signed = new MetaProducer("PID_" + topic, MetaQConnect.createProperties("RocketMQ", "12345678", ACL_NAMESRV, null));
        signed.start();
        signed.send(new Message(topic, "T", "b".getBytes(StandardCharsets.UTF_8)));
        signed.shutdown();
        mq.createSourceConnectivityChecker(mqSource).checkConnectivity(30_000).get();

        assertFailure(metaq.createSourceConnectivityChecker(Map.of("topic", topic)).checkConnectivity(30_000),
                "Required option 'consumerGroup' is missing.");
        assertFailure(mq.createSinkConnectivityChecker(sink).checkConnectivity(30_000),
                "Required option 'accessId' is missing.");
        assertFailure(metaq.createSourceConnectivityChecker(Map.of("topic", "nope_" + RUN, "consumerGroup", "CID"))
                .checkConnectivity(30_000), "nope_" + RUN);
    }

    static void assertFailure(CompletableFuture<Void> check, String message) throws Exception {
        try {
            check.get();
            fail("the check fails");
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(message));
        }
    }

    @Test(timeout = 120_000)
    public void testDataStreamSinkAndSource() throws Exception {
        String topic = "ds_" + RUN;
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        env.setParallelism(1);
        List<MessageExt> batch = new ArrayList<>();
        for (String body : new String[] {"x", "y"}) {
            MessageExt message = new MessageExt();
            message.setBody(body.getBytes(StandardCharsets.UTF_8));
            batch.add(message);
        }
        env.fromData(Collections.singletonList(batch), new TypeHint<List<MessageExt>>() {}.getTypeInfo())
                .addSink(new MetaQSink(topic, "PID_" + topic));
        env.execute();

        List<String> bodies = new ArrayList<>();
        env.addSource(new MetaQSourceFunction(topic, "CID_" + topic, 100), new TypeHint<List<MessageExt>>() {}.getTypeInfo())
                .flatMap((List<MessageExt> messages, org.apache.flink.util.Collector<String> out) ->
                        messages.forEach(m -> out.collect(new String(m.getBody(), StandardCharsets.UTF_8))))
                .returns(String.class)
                .executeAndCollect(2)
                .forEach(bodies::add);
        Collections.sort(bodies);
        assertEquals(List.of("x", "y"), bodies);

        // a topic whose queues can't be fetched fails with why, not later on a missing queue set
        try {
            new MetaQSourceFunction("nope_" + RUN, "CID_nope_" + RUN, 100).createInputSplitsForCurrentSubTask(1, 0);
            fail("a source without queues can't split");
        } catch (RuntimeException e) {
            assertEquals("Failed to get the partitions of 'nope_" + RUN + "'.", e.getMessage());
        }
    }

    @Test(timeout = 120_000)
    public void testMetaQConnectSharesConsumers() throws Exception {
        String topic = "share_" + RUN;
        MetaPullConsumer first = MetaQConnect.createConsumerInstance(topic, "CID_" + topic, null, null, 0);
        MetaPullConsumer second = MetaQConnect.createConsumerInstance(topic, "CID_" + topic, null, null, 1);
        assertSame(first, second);
        MetaQConnect.shutdownConsumer(first);
        assertEquals(ServiceState.RUNNING, first.getDefaultMQPullConsumerImpl().getServiceState());
        MetaQConnect.shutdownConsumer(second);
        assertEquals(ServiceState.SHUTDOWN_ALREADY, first.getDefaultMQPullConsumerImpl().getServiceState());

        // a consumer that can't be built leaves the lock free for the next caller
        try {
            MetaQConnect.createConsumerInstance(topic, "CID_" + topic, MetaQConnect.createProperties("", "", NAMESRV, null), null, 0);
            fail("a consumer without an access key is refused");
        } catch (RuntimeException e) {
            assertEquals("please set access key", e.getMessage());
        }
        CompletableFuture<MetaPullConsumer> other = CompletableFuture.supplyAsync(() -> {
            try {
                return MetaQConnect.createConsumerInstance(topic, "CID_" + topic, null, null, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        MetaQConnect.shutdownConsumer(other.get(30, TimeUnit.SECONDS));
    }
}
