package com.taobao.metaq.client;

import com.alibaba.rocketmq.client.consumer.MessageSelector;

/** Which messages a push consumer gets: by tag expression or by SQL92 over their properties. */
public class MetaMessageSelector {

    final MessageSelector messageSelector;

    private MetaMessageSelector(MessageSelector messageSelector) {
        this.messageSelector = messageSelector;
    }

    public static MetaMessageSelector bySql(String sql) {
        return new MetaMessageSelector(MessageSelector.bySql(sql));
    }

    public static MetaMessageSelector byTag(String tag) {
        return new MetaMessageSelector(MessageSelector.byTag(tag));
    }
}
