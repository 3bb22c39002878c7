package com.alibaba.ververica.connectors.metaq;

import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.ververica.connectors.metaq.source.enumerator.MetaQSourceEnumState;
import com.alibaba.ververica.connectors.metaq.source.enumerator.MetaQSourceEnumStateSerializer;
import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplit;
import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplitSerializer;
import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplitState;
import com.taobao.metaq.client.MetaProducer;

import org.apache.flink.core.execution.JobClient;
import org.apache.flink.core.execution.SavepointFormatType;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.alibaba.ververica.connectors.metaq.MetaQConnectorTest.ACL_NAMESRV;
import static com.alibaba.ververica.connectors.metaq.MetaQConnectorTest.MQ_ACCESS;
import static com.alibaba.ververica.connectors.metaq.MetaQConnectorTest.RUN;
import static com.alibaba.ververica.connectors.metaq.MetaQConnectorTest.describe;
import static com.alibaba.ververica.connectors.metaq.MetaQConnectorTest.producer;
import static com.alibaba.ververica.connectors.metaq.MetaQConnectorTest.pull;
import static com.alibaba.ververica.connectors.metaq.MetaQConnectorTest.read;
import static com.alibaba.ververica.connectors.metaq.MetaQConnectorTest.send;
import static com.alibaba.ververica.connectors.metaq.MetaQConnectorTest.tableEnvironment;
import static com.alibaba.ververica.connectors.metaq.MetaQConnectorTest.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The metaq and mq tables on the new source API ('useNewApi'), against the brokers that services.sh starts. */
public class MetaQSourceTest {

    @ClassRule
    public static final TemporaryFolder SAVEPOINTS = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        MetaQConnectorTest.start();
    }

    @AfterClass
    public static void stop() {
        MetaQConnectorTest.stop();
    }

    private static String table(String name, String topic, String options) {
        return "CREATE TABLE " + name + " (name STRING, amount INT, qid INT METADATA FROM 'queue-id' VIRTUAL, "
                + "tags STRING METADATA FROM 'tags' VIRTUAL) WITH ('topic' = '" + topic + "', 'consumerGroup' = 'CID_"
                + topic + "', 'useNewApi' = 'true', " + options + ")";
    }

    @Test(timeout = 120_000)
    public void testReadsQueuesInParallel() throws Exception {
        String topic = "new_" + RUN;
        send(topic, "T", null, "a\u00011", "b\u00012", "c\u00013", "d\u00014");
        TableEnvironment tEnv = tableEnvironment();
        tEnv.executeSql(table("s", topic, "'connector' = 'metaq', 'partitionDiscoveryIntervalMs' = '1000'"));
        try (CloseableIterator<Row> rows = tEnv.executeSql("SELECT qid, name, amount, tags FROM s").collect()) {
            List<String> read = new ArrayList<>();
            Set<Object> queues = new HashSet<>();
            while (read.size() < 4) {
                Row row = rows.next();
                queues.add(row.getField(0));
                read.add(Row.project(row, new int[] {1, 2, 3}).toString());
            }
            Collections.sort(read);
            assertEquals(List.of("+I[a, 1, T]", "+I[b, 2, T]", "+I[c, 3, T]", "+I[d, 4, T]"), read);
            assertEquals(4, queues.size());
        }
    }

    @Test(timeout = 120_000)
    public void testReadsTimeRangeAndEnds() throws Exception {
        String topic = "newend_" + RUN;
        // in one queue, the message nearest the start time is stored before it
        long early = System.currentTimeMillis();
        MessageQueue queue = producer.send(message(topic, "early\u00010")).getMessageQueue();
        long startTime = (System.currentTimeMillis() / 1000 + 1) * 1000;
        sleepUntil(2 * startTime - early + 50);
        producer.send(message(topic, "a\u00011"), queue);
        producer.send(message(topic, "b\u00012"), queue);
        long endTime = (System.currentTimeMillis() / 1000 + 1) * 1000;
        sleepUntil(endTime + 1);
        send(topic, "T", null, "late\u00019");
        TableEnvironment tEnv = tableEnvironment();
        tEnv.executeSql(table("s", topic, "'connector' = 'metaq', 'startTime' = '" + time(startTime)
                + "', 'endTime' = '" + time(endTime) + "'"));
        try (CloseableIterator<Row> rows = tEnv.executeSql("SELECT name, amount FROM s").collect()) {
            assertEquals(List.of("+I[a, 1]", "+I[b, 2]"), read(rows, 3));
            assertFalse(rows.hasNext());
        }
    }

    private static Message message(String topic, String body) {
        return new Message(topic, "T", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sleepUntil(long epochMillis) throws InterruptedException {
        Thread.sleep(Math.max(0, epochMillis - System.currentTimeMillis()));
    }

    @Test(timeout = 180_000)
    public void testResumesFromSavepoint() throws Exception {
        String topic = "resume_" + RUN;
        String copy = "copy_" + RUN;
        String sink = "CREATE TABLE k (name STRING, amount INT) WITH ('connector' = 'metaq', 'topic' = '" + copy
                + "', 'producerGroup' = 'PID_" + copy + "', 'retryTimes' = '3', 'sleepTimeMs' = '100')";
        send(topic, "T", null, "a\u00011", "b\u00012", "c\u00013", "d\u00014");
        TableEnvironment tEnv = tableEnvironment();
        tEnv.executeSql(table("s", topic, "'connector' = 'metaq'"));
        tEnv.executeSql(sink);
        JobClient job = tEnv.executeSql("INSERT INTO k SELECT name, amount FROM s").getJobClient().get();
        assertEquals(4, pull(copy, 4, null).size());
        String savepoint = job.stopWithSavepoint(false, SAVEPOINTS.getRoot().toURI().toString(),
                SavepointFormatType.CANONICAL).get();

        send(topic, "T", null, "e\u00015", "f\u00016", "g\u00017", "h\u00018");
        TableEnvironment restored = tableEnvironment();
        restored.getConfig().set("execution.savepoint.path", savepoint);
        restored.executeSql(table("s", topic, "'connector' = 'metaq'"));
        restored.executeSql(sink);
        job = restored.executeSql("INSERT INTO k SELECT name, amount FROM s").getJobClient().get();
        try {
            // each queue is read in order, so a message read twice would come before the new ones
            List<String> copied = new ArrayList<>(describe(pull(copy, 8, null)));
            assertEquals(List.of("a\u00011|null|null", "b\u00012|null|null", "c\u00013|null|null", "d\u00014|null|null",
                    "e\u00015|null|null", "f\u00016|null|null", "g\u00017|null|null", "h\u00018|null|null"), copied);
        } finally {
            job.cancel().get();
        }
    }

    @Test
    public void testSplitOffsetsRoundTrip() throws Exception {
        MetaQPartitionSplitState state = new MetaQPartitionSplitState(new MetaQPartitionSplit("t", "b", 3, 5, 99));
        state.setCurrentOffset(42);
        MetaQPartitionSplitSerializer splits = new MetaQPartitionSplitSerializer();
        MetaQPartitionSplit split = splits.deserialize(0, splits.serialize(state.toMetaQPartitionSplit()));
        assertEquals("t-b-3@42", split.toString());
        assertEquals(99, split.getStoppingTimestamp());
        MetaQSourceEnumStateSerializer states = new MetaQSourceEnumStateSerializer();
        assertEquals(Set.of(split), states.deserialize(0, states.serialize(new MetaQSourceEnumState(Set.of(split))))
                .getAssignedSplits());
    }

    @Test(timeout = 120_000)
    public void testMqReadsOnTheNewApi() throws Exception {
        String topic = "mqnew_" + RUN;
        MetaProducer signed = new MetaProducer("PID_" + topic,
                MetaQConnect.createProperties("RocketMQ", "12345678", ACL_NAMESRV, null));
        signed.start();
        for (String body : new String[] {"a\u00011", "b\u00012"}) {
            signed.send(new Message(topic, "T", body.getBytes(StandardCharsets.UTF_8)));
        }
        signed.shutdown();
        TableEnvironment tEnv = tableEnvironment();
        tEnv.executeSql(table("s", topic, "'connector' = 'mq', 'pullIntervalMs' = '100', " + MQ_ACCESS));
        try (CloseableIterator<Row> rows = tEnv.executeSql("SELECT name, amount, tags FROM s").collect()) {
            assertEquals(List.of("+I[a, 1, T]", "+I[b, 2, T]"), read(rows, 2));
        }
    }
}
