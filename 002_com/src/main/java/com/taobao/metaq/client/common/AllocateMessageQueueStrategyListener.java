package com.taobao.metaq.client.common;

import com.alibaba.rocketmq.client.consumer.AllocateMessageQueueStrategy;

/** Told the queue allocation strategy that Diamond sets; answers whether it changed. */
public interface AllocateMessageQueueStrategyListener {

    boolean strategyChanged(AllocateMessageQueueStrategy strategy);
}
