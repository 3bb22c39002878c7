/*
 * Suspends push consumers on request, either every consumer from ConsumerUtil.allConsumers() or
 * those matching a group name, and returns a summary with one \r\n-terminated line per suspended
 * consumer. Only consumers whose ServiceState is RUNNING are suspended; each other consumer is
 * only logged with its current state. allCommadsDesc lists the two commands in the same
 * COMMAND/PARA/DESC map form that ConsumerStatus uses.
 */
package com.taobao.metaq.client.command.pandora.qos.command;

import com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import com.alibaba.rocketmq.client.impl.consumer.MQConsumerInner;
import com.alibaba.rocketmq.common.ServiceState;
import com.taobao.metaq.client.command.pandora.qos.ConsumerUtil;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class Offline {

    /**
     * Shared client logger; each suspension and each refusal from a non-RUNNING state is written
     * here.
     */
    private static Logger log = MetaQClientLoggerUtil.getClientLogger();

    public static String allConsumersOffline() {
        // Collects one line per suspended consumer; if none is RUNNING the result is an empty
        // string, and the reasons appear only in the log.
        String ret = "";

        List<MQConsumerInner> consumerInners = ConsumerUtil.allConsumers();
        if (consumerInners.size() > 0) {
            for (MQConsumerInner consumerInner : consumerInners) {
                // The unchecked cast requires every listed consumer to be a
                // DefaultMQPushConsumerImpl.
                ServiceState state = ((DefaultMQPushConsumerImpl) consumerInner).getServiceState();
                if (state == ServiceState.RUNNING) {
                    ((DefaultMQPushConsumerImpl) consumerInner).suspend();
                    ret = ret + "consumer[" + ((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup() + "] offline." + "\r\n";
                    log.info("consumer[{}] suspend, invoked by ConsumerCommandProvider.allConsumerOffline",
                            ((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup());
                } else {
                    log.info("consumer[{}] ServiceState is[{}] , can not offline, must be RUNNING",
                            ((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup(), state.toString());
                }
            }
        }

        return ret;
    }

    public static String consumerOffline(String groupName) {
        // A null or empty group name is rejected with a message before any lookup.
        if (null == groupName || groupName.equals("")) {
            return "groupName can not null";
        }

        String ret = "";

        boolean offlineConsumer = false;
        List<MQConsumerInner> consumerInners = ConsumerUtil.consumersWithGroupName(groupName);
        if (consumerInners.size() > 0) {
            for (MQConsumerInner consumerInner : consumerInners) {
                ServiceState state = ((DefaultMQPushConsumerImpl) consumerInner).getServiceState();
                if (state == ServiceState.RUNNING) {
                    // Even within the looked-up list, only consumers whose group equals groupName
                    // exactly, case included, are suspended.
                    if(((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup().equals(groupName)) {
                        ((DefaultMQPushConsumerImpl) consumerInner).suspend();
                        ret = ret + "consumer[" + groupName + "] offline." + "\r\n";
                        log.info("consumer[{}] suspend, invoked by ConsumerCommandProvider.consumerOffline, groupName[{}]",
                                ((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup(), groupName);
                        offlineConsumer = true;
                    }
                } else {
                    log.info("consumer[{}] ServiceState is[{}] , can not offline, must be RUNNING",
                            ((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup(), state.toString());
                }
            }
        }

        // The same "no consumer" text is returned when the lookup is empty, when no match is
        // RUNNING, or when no group name is an exact match, so it does not show that the group is
        // absent.
        if (!offlineConsumer) {
            ret = "no consumer[" + groupName + "]";
        }

        return ret;
    }

    public static ArrayList<Map> allCommadsDesc() {
        // COMMAND values repeat this class's public method names; "NULL" marks the command that
        // takes no parameter.
        ArrayList<Map> commands = new ArrayList<Map>();

        Map<String, String> commandMap1 = new HashMap<String, String>();
        commandMap1.put("COMMAND", "allConsumersOffline");
        commandMap1.put("PARA", "NULL");
        commandMap1.put("DESC", "offline all consumers");
        commands.add(commandMap1);

        Map<String, String> commandMap2 = new HashMap<String, String>();
        commandMap2.put("COMMAND", "consumerOffline");
        commandMap2.put("PARA", "groupName");
        commandMap2.put("DESC", "offline the consumer with groupName");
        commands.add(commandMap2);

        return commands;
    }

}
