/*
 * Runs MetaQ clients against a name server and broker that check signed requests, and against
 * consumer settings published to Diamond. In testAuthMode, a producer signs with an access key, a
 * secret key and an instance id; the message is then read back through pull(), which builds a
 * short-lived pull consumer from the same keys() properties. A wrong secret key must fail with
 * "signature" somewhere in the exception's cause chain. In testConfigFromDiamond, Diamond settings
 * are published first and then checked on a started push consumer. The polling in await() and the
 * message helpers come from MetaQClientTest.
 */
package com.taobao.metaq.client;

import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.MessageQueue;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import static com.taobao.metaq.client.MetaQClientTest.NAMESRV;
import static com.taobao.metaq.client.MetaQClientTest.await;
import static com.taobao.metaq.client.MetaQClientTest.body;
import static com.taobao.metaq.client.MetaQClientTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Clients signing their requests to a broker that checks ACL, and clients configured from Diamond. */
public class MetaQAuthAndConfigTest {

    /**
     * The port comes from ROCKETMQ_ACL_NAMESRV_PORT and defaults to 19877, one above the plain
     * name server's default of 19876 in MetaQClientTest.
     */
    private static final String ACL_NAMESRV =
            "127.0.0.1:" + System.getenv().getOrDefault("ROCKETMQ_ACL_NAMESRV_PORT", "19877");
    /**
     * The first eight characters of a random UUID are appended to every topic and group, so that
     * repeated runs against the same broker never read each other's messages or offsets.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @Test
    public void testAuthMode() throws Exception {
        String topic = "auth_" + RUN;
        MetaProducer producer = new MetaProducer("PID_auth_" + RUN, keys("12345678", "MQ_INST_1_test"));
        producer.start();
        try {
            assertEquals("PID_auth_" + RUN, producer.getProducerGroup());
            assertEquals(SendStatus.SEND_OK, producer.send(message(topic, "A", "signed", null)).getSendStatus());
            // the instance id is the namespace of the topic on the broker
            assertEquals(List.of("signed"), pull("MQ_INST_1_test%" + topic, keys("12345678", null)));
            // This reads the same message as the line above, with the namespace taken from the
            // InstanceId property instead of being written into the topic name.
            assertEquals(List.of("signed"), pull(topic, keys("12345678", "MQ_INST_1_test")));
        } finally {
            producer.shutdown();
        }

        MetaProducer wrongKey = new MetaProducer("PID_bad_" + RUN, keys("wrong", null));
        wrongKey.start();
        try {
            wrongKey.send(message(topic, "A", "unsigned", null));
            fail("a wrong secret key is refused");
        } catch (Exception e) {
            StringBuilder causes = new StringBuilder();
            // The cause chain is walked because the producer may wrap the broker's refusal in an
            // outer exception. The full chain is also the assertion message when the check fails.
            for (Throwable t = e; t != null; t = t.getCause()) {
                causes.append(t).append('\n');
            }
            assertTrue(causes.toString(), causes.toString().contains("signature"));
        } finally {
            wrongKey.shutdown();
        }
    }

    @Test
    public void testConfigFromDiamond() throws Exception {
        String group = "CID_cfg_" + RUN;
        // Published before the consumer is built, so the 7 and 3 asserted below must come from
        // this text and not from defaults.
        Diamond.publish("metaq.consumer.config", group, "pullBatchSize=7\nconsumeThreadMin=3");
        MetaPushConsumer consumer = new MetaPushConsumer(group);
        consumer.setNamesrvAddr(NAMESRV);
        consumer.subscribe("cfg_" + RUN, "*");
        consumer.registerMessageListener((com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently)
                (msgs, context) -> com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus.CONSUME_SUCCESS);
        consumer.start();
        try {
            assertEquals(7, consumer.getPullBatchSize());
            assertEquals(3, consumer.getConsumeThreadMin());
            // "AVG" is the strategy this consumer holds before any rebalance rule names its group.
            assertEquals("AVG", consumer.getAllocateMessageQueueStrategy().getName());
            // The rule text has one JSON object per line. The entry for group "other" must leave
            // this consumer untouched, and only the entry naming this group switches it to the
            // circle strategy.
            Diamond.publish("metaq.rebalance.strategy", "metaq", "{\"group\":\"other\",\"strategy\":\"x\"}\n"
                    + "{\"group\":\"" + group + "\",\"strategy\":"
                    + "\"com.alibaba.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragelyByCircle\"}");
            // The new strategy takes effect asynchronously, so await() polls every 50 ms for up to
            // 60 s.
            await(() -> consumer.getAllocateMessageQueueStrategy().getName().equals("AVG_BY_CIRCLE"));
        } finally {
            consumer.shutdown();
        }
    }

    private static Properties keys(String secretKey, String instanceId) {
        Properties properties = new Properties();
        properties.setProperty("AuthEnabled", "true");
        properties.setProperty("AccessKey", "RocketMQ");
        properties.setProperty("SecretKey", secretKey);
        properties.setProperty("NAMESRV_ADDR", "http://" + ACL_NAMESRV);
        if (instanceId != null) {
            properties.setProperty("InstanceId", instanceId);
        }
        return properties;
    }

    /**
     * Each call uses a fresh random group so that no stored offset can hide messages. Every queue
     * is read from offset 0, up to 32 messages each, and a null found list adds nothing.
     */
    private static List<String> pull(String topic, Properties properties) throws Exception {
        MetaPullConsumer consumer = new MetaPullConsumer("CID_auth_" + UUID.randomUUID().toString().substring(0, 8), properties);
        consumer.start();
        try {
            List<String> bodies = new ArrayList<>();
            for (MessageQueue mq : consumer.fetchSubscribeMessageQueues(topic)) {
                var result = consumer.pull(mq, "*", 0, 32);
                if (result.getMsgFoundList() != null) {
                    result.getMsgFoundList().forEach(msg -> bodies.add(body(msg)));
                }
            }
            return bodies;
        } finally {
            consumer.shutdown();
        }
    }
}
