package com.taobao.metaq.client.command.pandora.qos;

import com.alibaba.rocketmq.client.impl.MQClientManager;
import com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import com.alibaba.rocketmq.client.impl.consumer.MQConsumerInner;
import com.alibaba.rocketmq.client.impl.factory.MQClientInstance;
import com.alibaba.rocketmq.common.protocol.NamespaceUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The consumers of this JVM. The client keeps its client instances and their consumers in private
 * tables, read here.
 */
public class ConsumerUtil {

    /** The push consumers of every client instance. */
    public static List<MQConsumerInner> allConsumers() {
        List<MQConsumerInner> consumers = new ArrayList<>();
        for (MQClientInstance instance : factoryTable().values()) {
            for (MQConsumerInner consumer : consumerTable(instance).values()) {
                if (consumer instanceof DefaultMQPushConsumerImpl) {
                    consumers.add(consumer);
                }
            }
        }
        return consumers;
    }

    /** The push consumers of the group, with or without its namespace. */
    public static List<MQConsumerInner> consumersWithGroupName(String groupName) {
        List<MQConsumerInner> consumers = new ArrayList<>();
        for (MQConsumerInner consumer : allConsumers()) {
            if (consumer.groupName().equals(groupName)
                    || NamespaceUtil.withoutNamespace(consumer.groupName()).equals(groupName)) {
                consumers.add(consumer);
            }
        }
        return consumers;
    }

    /** The client instances, by client id. */
    public static Map<String, MQClientInstance> factoryTable() {
        return field(MQClientManager.getInstance(), "factoryTable");
    }

    /** The consumers of the client instance, by group. */
    public static Map<String, MQConsumerInner> consumerTable(MQClientInstance instance) {
        return field(instance, "consumerTable");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The client has no table " + name, e);
        }
    }
}
