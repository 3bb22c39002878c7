package com.taobao.metaq.client;

import com.alibaba.rocketmq.client.consumer.PullMessageSelector;

/** What a pull of a queue asks for, see {@link PullMessageSelector}. */
public class MetaPullMessageSelector {

    final PullMessageSelector messageSelector;

    public MetaPullMessageSelector(PullMessageSelector messageSelector) {
        this.messageSelector = messageSelector;
    }
}
