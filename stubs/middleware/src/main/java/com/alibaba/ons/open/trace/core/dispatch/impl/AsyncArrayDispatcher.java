package com.alibaba.ons.open.trace.core.dispatch.impl;

import com.alibaba.ons.open.trace.core.common.OnsTraceDispatcherType;
import com.alibaba.ons.open.trace.core.dispatch.AsyncDispatcher;
import com.alibaba.ons.open.trace.core.dispatch.NameServerAddressSetter;
import com.alibaba.rocketmq.acl.common.AclClientRPCHook;
import com.alibaba.rocketmq.client.AccessChannel;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.trace.AsyncTraceDispatcher;
import com.alibaba.rocketmq.client.trace.TraceDispatcher;
import com.aliyun.openservices.ons.api.impl.authority.SessionCredentials;

import java.util.Properties;

/**
 * Stand-in for the ONS client's AsyncArrayDispatcher: Apache RocketMQ's asynchronous trace
 * dispatcher, which sends the traces of its host producer or consumer to the trace topic, signed
 * with the credentials, through the name servers that the setter gives at start.
 */
public class AsyncArrayDispatcher extends AsyncTraceDispatcher implements AsyncDispatcher {

    private final NameServerAddressSetter nameServerAddressSetter;

    public AsyncArrayDispatcher(Properties properties, SessionCredentials sessionCredentials,
            NameServerAddressSetter nameServerAddressSetter) {
        super(properties.getProperty("InstanceName"),
                OnsTraceDispatcherType.CONSUMER.name().equals(properties.getProperty("DispatcherType"))
                        ? TraceDispatcher.Type.CONSUME : TraceDispatcher.Type.PRODUCE,
                null, new AclClientRPCHook(sessionCredentials));
        this.nameServerAddressSetter = nameServerAddressSetter;
    }

    @Override
    public void start() throws MQClientException {
        start(nameServerAddressSetter.getNewNameServerAddress(), AccessChannel.LOCAL);
    }
}
