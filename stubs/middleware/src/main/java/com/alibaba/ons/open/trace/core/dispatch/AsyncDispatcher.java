package com.alibaba.ons.open.trace.core.dispatch;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.trace.TraceDispatcher;

/** Stand-in for the ONS client's AsyncDispatcher: sends message traces, as Apache RocketMQ's trace dispatchers do. */
public interface AsyncDispatcher extends TraceDispatcher {

    void start() throws MQClientException;

    @Override
    void shutdown();
}
