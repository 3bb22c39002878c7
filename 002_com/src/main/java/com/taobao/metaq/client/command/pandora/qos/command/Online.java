/*
 * Resumes push consumers on request, either every consumer from ConsumerUtil.allConsumers() or
 * those matching a group name, and returns a summary with one \r\n-terminated line per resumed
 * consumer. Resume is only called for consumers whose ServiceState is RUNNING; any other consumer
 * is only logged with its state. allCommadsDesc lists the two commands as COMMAND/PARA/DESC maps
 * in the same form that Offline and ConsumerStatus use.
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

public class Online {

    /**
     * Shared client logger; each resume and each refusal from a non-RUNNING state is written here.
     */
    private static Logger log = MetaQClientLoggerUtil.getClientLogger();

    public static String allConsumersOnline() {
        // Collects one line per resumed consumer; an empty result means no consumer was RUNNING or
        // the list was empty.
        String ret = "";

        List<MQConsumerInner> consumerInners = ConsumerUtil.allConsumers();
        if (consumerInners.size() > 0) {
            for (MQConsumerInner consumerInner : consumerInners) {
                // The cast is unchecked, so every listed consumer must be a
                // DefaultMQPushConsumerImpl.
                ServiceState state = ((DefaultMQPushConsumerImpl) consumerInner).getServiceState();
                // RUNNING is still required to resume, as in Offline, so a consumer in any other
                // state is left untouched.
                if (state == ServiceState.RUNNING ) {
                    ((DefaultMQPushConsumerImpl) consumerInner).resume();
                    ret = ret + "consumer[" + ((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup() + "] online." + "\r\n";
                    log.info("consumer[{}] resume, invoked by ConsumerCommandProvider.allConsumerOnline",
                            ((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup());
                } else {
                    log.info("consumer[{}] ServiceState is[{}] , can not online, must be RUNNING",
                            ((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup(), state.toString());
                }
            }
        }

        return ret;
    }

    public static String consumerOnline(String groupName) {
        // A null or empty group name returns a message without touching any consumer.
        if (null == groupName || groupName.equals("")) {
            return "groupName can not null";
        }

        String ret = "";

        boolean onlineConsumer = false;
        List<MQConsumerInner> consumerInners = ConsumerUtil.consumersWithGroupName(groupName);
        if (consumerInners.size() > 0) {
            for (MQConsumerInner consumerInner : consumerInners) {
                ServiceState state = ((DefaultMQPushConsumerImpl) consumerInner).getServiceState();
                if (state == ServiceState.RUNNING) {
                    // Only consumers whose group equals groupName exactly, case included, are
                    // resumed, even within the looked-up list.
                    if(((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup().equals(groupName)) {
                        ((DefaultMQPushConsumerImpl) consumerInner).resume();
                        ret = ret + "consumer[" + groupName + "] online." + "\r\n";
                        log.info("consumer[{}] resume, invoked by ConsumerCommandProvider.consumerOffline, groupName[{}]",
                                ((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup(), groupName);
                        onlineConsumer = true;
                    }
                } else {
                    log.info("consumer[{}] ServiceState is[{}] , can not online, must be RUNNING",
                            ((DefaultMQPushConsumerImpl) consumerInner).getDefaultMQPushConsumer().getConsumerGroup(), state.toString());
                }
            }
        }

        // Reported both when nothing was found and when matches existed but none was RUNNING or
        // none matched exactly.
        if (!onlineConsumer) {
            ret = "no consumer["+groupName+"]";
        }

        return ret;
    }

    public static ArrayList<Map> allCommadsDesc() {
        // "NULL" in PARA marks the command without a parameter; COMMAND values repeat this class's
        // public method names.
        ArrayList<Map> commands = new ArrayList<Map>();

        Map<String, String> commandMap1 = new HashMap<String, String>();
        commandMap1.put("COMMAND", "allConsumersOnline");
        commandMap1.put("PARA", "NULL");
        commandMap1.put("DESC", "online all consumers");
        commands.add(commandMap1);

        Map<String, String> commandMap2 = new HashMap<String, String>();
        commandMap2.put("COMMAND", "consumerOnline");
        commandMap2.put("PARA", "groupName");
        commandMap2.put("DESC", "online the consumer with groupName");
        commands.add(commandMap2);

        return commands;
    }

}
