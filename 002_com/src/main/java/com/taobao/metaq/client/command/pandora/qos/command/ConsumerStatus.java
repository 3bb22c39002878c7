/*
 * Builds plain-text reports about the push consumers that ConsumerUtil returns, either all of them
 * or those looked up by a group name. The four public entry points only pick the consumer list and
 * pass it to one of two private formatters. formatConsumersInfo renders configuration and state as
 * one line per consumer. formatConsumersProgress renders per-queue offsets and per-topic
 * statistics as tables through PrintUtils.formate. allCommadsDesc describes those four entry
 * points as COMMAND/PARA/DESC maps, and nothing is kept between calls, so every report is rebuilt
 * from live consumer state.
 */
package com.taobao.metaq.client.command.pandora.qos.command;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import com.alibaba.rocketmq.client.impl.consumer.MQConsumerInner;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.UtilAll;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.body.ConsumeStatus;
import com.alibaba.rocketmq.common.protocol.body.ConsumerRunningInfo;
import com.alibaba.rocketmq.common.protocol.body.ProcessQueueInfo;
import com.alibaba.rocketmq.common.protocol.heartbeat.SubscriptionData;
import com.taobao.metaq.client.command.pandora.qos.ConsumerUtil;
import com.taobao.metaq.client.command.pandora.qos.PrintUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsumerStatus {

    // 获取所有consumer基本状态
    public static String allConsumersInfo() {
        // The returned list must not be null, since both formatters call size() on it; an empty
        // list yields an empty string.
        List<MQConsumerInner> consumerInners = ConsumerUtil.allConsumers();
        return formatConsumersInfo(consumerInners);
    }

    // 获取指定consumer基本状态
    public static String consumerInfo(String groupName) {
        // Whatever list the group lookup returns is formatted as is, so a group with no consumers
        // gives an empty report rather than an error message.
        List<MQConsumerInner> consumerInners = ConsumerUtil.consumersWithGroupName(groupName);
        return formatConsumersInfo(consumerInners);
    }

    // 获取所有consumer进度
    public static String allConsumersProgress() {
        // Same consumer source as allConsumersInfo, but routed to the progress formatter, which
        // reads running info instead of configuration.
        List<MQConsumerInner> consumerInners = ConsumerUtil.allConsumers();
        return formatConsumersProgress(consumerInners);
    }

    // 获取指定consumer进度
    public static String consumerProgress(String groupName) {
        // As with consumerInfo, a group with no consumers gives an empty string here rather than a
        // message.
        List<MQConsumerInner> consumerInners = ConsumerUtil.consumersWithGroupName(groupName);
        return formatConsumersProgress(consumerInners);
    }

    // 命令列表
    public static ArrayList<Map> allCommadsDesc() {
        // Each entry is a map holding COMMAND (the public method name), PARA (the parameter name,
        // or the literal string "NULL" when the command takes none) and DESC (a short
        // description); entries follow the order of the methods above.
        ArrayList<Map> commands = new ArrayList<Map>();

        Map<String, String> commandMap1 = new HashMap<String, String>();
        commandMap1.put("COMMAND", "allConsumersInfo");
        commandMap1.put("PARA", "NULL");
        commandMap1.put("DESC", "list info of all consumers");
        commands.add(commandMap1);
        Map<String, String> commandMap2 = new HashMap<String, String>();
        commandMap2.put("COMMAND", "consumerInfo");
        commandMap2.put("PARA", "groupName");
        commandMap2.put("DESC", "consumer info with with groupName");
        commands.add(commandMap2);
        Map<String, String> commandMap3 = new HashMap<String, String>();
        commandMap3.put("COMMAND", "allConsumersProgress");
        commandMap3.put("PARA", "NULL");
        commandMap3.put("DESC", "list progress of all consumers");
        commands.add(commandMap3);
        Map<String, String> commandMap4 = new HashMap<String, String>();
        commandMap4.put("COMMAND", "consumerProgress");
        commandMap4.put("PARA", "groupName");
        commandMap4.put("DESC", "consumer progress with with groupName");
        commands.add(commandMap4);

        return commands;
    }

    // consumer 基本状态格式化
    private static String formatConsumersInfo(List<MQConsumerInner> consumerInners) {
        // Built by string concatenation, one line per consumer; each line starts with four spaces
        // and ends with \r\n, and an empty list returns the empty string.
        String ret = "";

        if (consumerInners.size() > 0) {
            for (MQConsumerInner consumerInner : consumerInners) {
                // The cast is unchecked, so every element must be a DefaultMQPushConsumerImpl; the
                // impl supplies rebalance state, service state and the pause flag, while its
                // DefaultMQPushConsumer supplies the configuration values.
                DefaultMQPushConsumerImpl defaultMQPushConsumerImpl = (DefaultMQPushConsumerImpl) consumerInner;
                DefaultMQPushConsumer consumer = defaultMQPushConsumerImpl.getDefaultMQPushConsumer();

                List<Map<String, String>> subscriptionDatas = new ArrayList<Map<String, String>>();
                for (Map.Entry<String, SubscriptionData> data : defaultMQPushConsumerImpl.getRebalanceImpl()
                    .getSubscriptionInner().entrySet()) {
                    // Entries whose map key starts with the retry-group prefix are left out, so
                    // only the consumer's own subscriptions appear; properties is always printed
                    // as an empty string.
                    if (!data.getKey().startsWith(MixAll.RETRY_GROUP_TOPIC_PREFIX)) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("topic", data.getValue().getTopic());
                        map.put("subString", data.getValue().getSubString());
                        map.put("expressionType", data.getValue().getExpressionType());
                        map.put("properties", "");
                        subscriptionDatas.add(map);
                    }
                }

                // For example, a consumer with a blank unit name prints unitName:default, a
                // maxReconsumeTimes of -1 prints as 16, and isOffline reports isPause() rather
                // than the service state; subscription is the list's toString, so each entry
                // prints as a HashMap with no fixed key order.
                ret = ret + "    " + consumer.getConsumerGroup()
                    + ":{"
                    + "instanceName:" + consumer.getInstanceName()
                    + ", unitName:" + (UtilAll.isBlank(consumer.getUnitName()) ? "default" : consumer.getUnitName())
                    + ", messageModel:" + consumer.getMessageModel().toString()
                    + ", subscription:" + subscriptionDatas.toString()
                    + ", consumeThreadMin:" + consumer.getConsumeThreadMin()
                    + ", consumeThreadMax:" + consumer.getConsumeThreadMax()
                    + ", pullThresholdForQueue:" + consumer.getPullThresholdForQueue()
                    + ", pullInterval:" + consumer.getPullInterval()
                    + ", pullBatchSize:" + consumer.getPullBatchSize()
                    + ", consumeMessageBatchMaxSize:" + consumer.getConsumeMessageBatchMaxSize()
                    + ", maxReconsumeTimes:" + (consumer.getMaxReconsumeTimes() == -1 ? 16 : consumer.getMaxReconsumeTimes())
                    + ", consumeTimeout:" + consumer.getConsumeTimeout()
                    + ", ServiceState:" + defaultMQPushConsumerImpl.getServiceState().toString()
                    + ", isOffline:" + defaultMQPushConsumerImpl.isPause()
                    + ", consumeOrderly:" + defaultMQPushConsumerImpl.isConsumeOrderly()
                    + "}" + "\r\n";
            }
        }

        return ret;
    }

    // consumer 进度格式化
    private static String formatConsumersProgress(List<MQConsumerInner> consumerInners) {
        // Each consumer adds two tables: a progress table and then a stats table, each after a
        // "<group> progress" or "<group> stats" header line ending in \r\n.
        StringBuilder sb = new StringBuilder();
        if (consumerInners.size() > 0) {
            for (MQConsumerInner consumerInner : consumerInners) {
                DefaultMQPushConsumerImpl defaultMQPushConsumerImpl = (DefaultMQPushConsumerImpl) consumerInner;
                DefaultMQPushConsumer consumer = defaultMQPushConsumerImpl.getDefaultMQPushConsumer();

                // When consumerRunningInfo() returns null, the consumer is skipped entirely,
                // headers included, so the report can list fewer groups than the consumer list
                // holds.
                ConsumerRunningInfo runningInfo = defaultMQPushConsumerImpl.consumerRunningInfo();
                List<Map<String, String>> progress = new ArrayList<Map<String, String>>();
                if (null != runningInfo) {
                    // One row per message queue in the running info's mqTable; every value becomes
                    // a string with + "" before formatting.
                    for (Map.Entry<MessageQueue, ProcessQueueInfo> entry : runningInfo.getMqTable().entrySet()) {
                        Map<String, String> data = new HashMap<String, String>();
                        // Retry topics are kept here but shown as RetryTopic, so several retry
                        // queues can share that label and are told apart only by the queue column.
                        data.put("topic", entry.getKey().getTopic().startsWith(MixAll.RETRY_GROUP_TOPIC_PREFIX) ? "RetryTopic"
                            : entry.getKey().getTopic());
                        // The queue column is brokerName-queueId; for example, broker b1 with
                        // queue id 3 becomes b1-3.
                        data.put("queue", entry.getKey().getBrokerName() + "-" + entry.getKey().getQueueId());
                        data.put("commitOffset", entry.getValue().getCommitOffset() + "");
                        data.put("cachedMsgMinOffset", entry.getValue().getCachedMsgMinOffset() + "");
                        data.put("cachedMsgMaxOffset", entry.getValue().getCachedMsgMaxOffset() + "");
                        data.put("cachedMsgCount", entry.getValue().getCachedMsgCount() + "");
                        // Both timestamps are millisecond values wrapped in a Date and formatted
                        // with a '#' between date and time, down to milliseconds.
                        data.put("lastPullTime", UtilAll.formatDate(new Date(entry.getValue().getLastPullTimestamp()),
                            "yyyy-MM-dd#HH:mm:ss:SSS") + "");
                        data.put("lastConsumeTime", UtilAll.formatDate(new Date(entry.getValue().getLastConsumeTimestamp()),
                            "yyyy-MM-dd#HH:mm:ss:SSS") + "");
                        progress.add(data);
                    }

                    List<Map<String, String>> stats = new ArrayList<Map<String, String>>();
                    // One row per topic in statusTable, with retry topics relabelled RetryTopic as
                    // in the progress rows.
                    for (Map.Entry<String, ConsumeStatus> kv : runningInfo.getStatusTable().entrySet()) {
                        Map<String, String> stat = new HashMap<String, String>();
                        stat.put("topic", kv.getKey().startsWith(MixAll.RETRY_GROUP_TOPIC_PREFIX) ? "RetryTopic" : kv.getKey());
                        stat.put("pullTPS", kv.getValue().getPullTPS() + "");
                        stat.put("pullRT", kv.getValue().getPullRT() + "");
                        stat.put("consumeRT", kv.getValue().getConsumeRT() + "");
                        stat.put("consumeOKTPS", kv.getValue().getConsumeOKTPS() + "");
                        stat.put("consumeFailedTPS", kv.getValue().getConsumeFailedTPS() + "");
                        stat.put("consumeFailedMsgs", kv.getValue().getConsumeFailedMsgs() + "");
                        stats.add(stat);
                    }

                    sb.append(consumer.getConsumerGroup()).append(" progress").append("\r\n");
                    // The callback passes values through unchanged, fixes the column order through
                    // keys() and gives each column its width; the second argument, 10, is passed
                    // through as given.
                    sb.append(PrintUtils.formate(progress, 10, new PrintUtils.MapViewCallback() {
                        @Override
                        public Object processValue(String key, Object value) {
                            return value;
                        }

                        @Override
                        public String[] keys() {
                            return new String[] { "topic", "queue", "commitOffset", "cachedMsgMinOffset",
                                "cachedMsgMaxOffset", "cachedMsgCount", "lastPullTime", "lastConsumeTime" };
                        }

                        @Override
                        public int column(String key) {
                            // Every key listed in keys() has its own width here, so the final 15
                            // only applies to a key outside that list; a column added to keys()
                            // gets 15 unless a case is added.
                            if ("topic".equals(key)) {
                                return 25;
                            } else if ("queue".equals(key)) {
                                return 30;
                            } else if ("cachedMsgMinOffset".equals(key)) {
                                return 20;
                            } else if ("cachedMsgMaxOffset".equals(key)) {
                                return 20;
                            } else if ("cachedMsgCount".equals(key)) {
                                return 15;
                            } else if ("lastPullTime".equals(key)) {
                                return 25;
                            } else if ("lastConsumeTime".equals(key)) {
                                return 25;
                            } else if ("commitOffset".equals(key)) {
                                return 13;
                            }

                            return 15;
                        }
                    }));

                    sb.append(consumer.getConsumerGroup()).append(" stats").append("\r\n");
                    sb.append(PrintUtils.formate(stats, 10, new PrintUtils.MapViewCallback() {
                        @Override
                        public Object processValue(String key, Object value) {
                            return value;
                        }

                        @Override
                        public String[] keys() {
                            return new String[] { "topic", "pullTPS", "pullRT", "consumeRT", "consumeOKTPS",
                                "consumeFailedTPS", "consumeFailedMsgs" };
                        }

                        @Override
                        public int column(String key) {
                            // Only topic is widened, to 40; every other stats column falls through
                            // to 20.
                            if ("topic".equals(key)) {
                                return 40;
                            }

                            return 20;
                        }
                    }));
                }
            }
        }

        // Empty when the list is empty or when no consumer returned running info.
        return sb.toString();
    }
}
