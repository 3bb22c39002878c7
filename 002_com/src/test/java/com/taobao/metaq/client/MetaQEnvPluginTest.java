/*
 * Checks how the MetaQ client behaves in a DPath environment, in unit mode, and without a gray
 * environment. rules() sets system properties, Diamond data and router test data before any client
 * exists. testDPathUnitAndGrayPlugins then makes these checks in order. Group and topic names are
 * wrapped for the DPath environment. The target environment travels with each sent message. A
 * MetaPullConsumer of envA reads fewer messages than a plain consumer. Unit-mode sends are refused
 * with response codes. Finally, DPathMessageFilter and UnitFilterMessageHookImpl are driven
 * directly on hand-built FilterMessageContexts.
 */
package com.taobao.metaq.client;

import com.ali.unit.rule.RouterTestHelper;
import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.hook.FilterMessageContext;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.client.dpath.DPathMessageFilter;
import com.taobao.metaq.client.plugin.EnvPlugin;
import com.taobao.metaq.client.plugin.GrayEnvPlugin;
import com.taobao.metaq.client.unit.UnitFilterMessageHookImpl;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.taobao.metaq.client.MetaQClientTest.NAMESRV;
import static com.taobao.metaq.client.MetaQClientTest.body;
import static com.taobao.metaq.client.MetaQClientTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** DPath routing, unit routing and the gray environment around the MetaQ client. */
public class MetaQEnvPluginTest {

    /**
     * Random eight-character suffix for topics and groups, so runs against the same broker stay
     * apart.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @BeforeClass
    public static void rules() {
        System.setProperty("rocketmq.client.logUseSlf4j", "true");
        System.setProperty("rocketmq.namesrv.addr", NAMESRV);
        System.setProperty("project.name", "order");
        System.setProperty("dpath.ip", "10.0.0.5");
        Diamond.publish("com.ali.dpath.global", "DEFAULT_GROUP", "{\"enable\":true}");
        Diamond.publish("com.ali.dpath.app.order", "DEFAULT_GROUP",
                "{\"envs\":{\"envA\":{\"ips\":[\"10.0.0.5\"],\"msgFilterEnable\":true}}}");
        RouterTestHelper.setTestData(new LinkedHashSet<>(Arrays.asList("UNSH", "CENTER")), "UNSH");
    }

    @Test
    public void testDPathUnitAndGrayPlugins() throws Exception {
        // consumers of a DPath environment get groups of their own; no gray environment here
        assertEquals("CID_RMQ_SYS_CID_x_envA_dpath_metaq", EnvPlugin.wrapperGroup("CID_x"));
        assertFalse(GrayEnvPlugin.isGrayEnv());
        // Topics keep their names; only consumer groups are rewritten, as the assertion above
        // shows.
        assertEquals("t", EnvPlugin.wrapperTopic("t"));

        String topic = "env_" + RUN;
        MetaProducer producer = new MetaProducer("PID_env_" + RUN);
        producer.setNamesrvAddr(NAMESRV);
        // In unit mode, the sends below without a buyer id, or with buyer 55555, are refused with
        // code 204.
        producer.setUnitMode(true);
        producer.start();
        try {
            // the target environment of the call goes with the message, the local one by default
            producer.send(buyer(message(topic, "A", "local", null), "1"), (mqs, msg, arg) -> mqs.get(0), null);
            // Setting dpath_env in the EagleEye context tags the next send with envB. Clearing the
            // context afterwards keeps later sends on the local environment.
            EagleEye.putUserData("dpath_env", "envB");
            producer.send(buyer(message(topic, "A", "routed", null), "1"), (mqs, msg, arg) -> mqs.get(0), null);
            EagleEye.clearRpcContext();
            // a MetaQ consumer of envA filters the other environments' messages out
            assertEquals(Arrays.asList("local:envA", "routed:envB"), envs(topic, new DefaultMQPullConsumer("CID_all_" + RUN)));
            assertEquals(Arrays.asList("local:envA"), envs(topic, new MetaPullConsumer("CID_envA_" + RUN)));

            assertSendRefused(producer, message(topic, "A", "no buyer", null), 204);
            assertSendRefused(producer, buyer(message(topic, "A", "other unit", null), "55555"), 204);
            // This stores "true" for this topic under ORDER_TOPIC_CONFIG, with a 3000 ms timeout.
            // With that entry and the forbidden rule in place, buyer 1 is refused with code 16.
            // After the rule is reset to null, the same buyer's send goes through.
            producer.getDefaultMQProducerImpl().getmQClientFactory().getMQClientAPIImpl()
                    .putKVConfigValue("ORDER_TOPIC_CONFIG", topic, "true", 3000);
            RouterTestHelper.setForbiddenUserRule("11111,2222;2");
            assertSendRefused(producer, buyer(message(topic, "A", "forbidden", null), "1"), 16);
            RouterTestHelper.setForbiddenUserRule(null);
            producer.send(buyer(message(topic, "A", "allowed", null), "1"));
        } finally {
            producer.shutdown();
        }

        // a machine of envA keeps the messages of envA only
        FilterMessageContext dpath = context(false, ext("a", "envA", null), ext("b", "envB", null), ext("base", null, null));
        // The message with no environment property is dropped as well, leaving only the envA one.
        new DPathMessageFilter().filterMessage(dpath);
        assertEquals(Arrays.asList("a"), bodies(dpath));

        // a consumer in unit mode keeps the messages of its unit's buyers
        FilterMessageContext unit = context(true, ext("mine", null, "1"), ext("theirs", null, "55555"),
                ext("routed elsewhere", null, null));
        UnitFilterMessageHookImpl filter = new UnitFilterMessageHookImpl();
        // The route maps any message to a buyer-55555 message. With it, the message that has no
        // buyer is dropped together with buyer 55555's, and only buyer 1's message remains.
        filter.setMessageRoute(msg -> buyer(new Message(), "55555"));
        filter.filterMessage(unit);
        assertEquals(Arrays.asList("mine"), bodies(unit));
    }

    private static void assertSendRefused(MetaProducer producer, Message message, int code) throws Exception {
        try {
            producer.send(message);
            fail("the send is refused");
        } catch (MQClientException e) {
            // the producer's retries wrap the hook's refusal
            Throwable refusal = e.getCause() instanceof MQClientException ? e.getCause() : e;
            // When the cause is not an MQClientException, the outer exception itself must carry
            // the expected code.
            assertEquals(code, ((MQClientException) refusal).getResponseCode());
        }
    }

    private static Message buyer(Message message, String buyerId) {
        message.setBuyerId(buyerId);
        return message;
    }

    private static MessageExt ext(String body, String env, String buyerId) {
        MessageExt message = new MessageExt();
        message.setBody(body.getBytes());
        if (env != null) {
            message.putUserProperty("metaq_dpath_env_key", env);
        }
        if (buyerId != null) {
            message.setBuyerId(buyerId);
        }
        return message;
    }

    private static FilterMessageContext context(boolean unitMode, MessageExt... messages) {
        FilterMessageContext context = new FilterMessageContext();
        context.setUnitMode(unitMode);
        // The list is copied into an ArrayList because the filters remove entries, and the
        // fixed-size list from Arrays.asList would throw UnsupportedOperationException on removal.
        context.setMsgList(new ArrayList<>(Arrays.asList(messages)));
        return context;
    }

    private static List<String> bodies(FilterMessageContext context) {
        return context.getMsgList().stream().map(MetaQClientTest::body).collect(Collectors.toList());
    }

    /**
     * Same steps as the MetaPullConsumer overload below: start, read queue 0 from offset 0 (up to
     * 32 messages), then always shut down.
     */
    private static List<String> envs(String topic, DefaultMQPullConsumer consumer) throws Exception {
        consumer.setNamesrvAddr(NAMESRV);
        consumer.start();
        try {
            return envs(consumer.pull(queue0(consumer.fetchSubscribeMessageQueues(topic)), "*", 0, 32));
        } finally {
            consumer.shutdown();
        }
    }

    private static List<String> envs(String topic, MetaPullConsumer consumer) throws Exception {
        consumer.setNamesrvAddr(NAMESRV);
        consumer.start();
        try {
            return envs(consumer.pull(queue0(consumer.fetchSubscribeMessageQueues(topic)), "*", 0, 32));
        } finally {
            consumer.shutdown();
        }
    }

    private static MessageQueue queue0(java.util.Set<MessageQueue> queues) {
        // Throws NoSuchElementException if the topic has no queue 0.
        return queues.stream().filter(q -> q.getQueueId() == 0).findFirst().get();
    }

    /**
     * Each entry is body:env, so a message without the environment property shows as "body:null".
     */
    private static List<String> envs(PullResult result) {
        return result.getMsgFoundList().stream()
                .map(msg -> body(msg) + ":" + msg.getProperty("metaq_dpath_env_key"))
                .collect(Collectors.toList());
    }
}
