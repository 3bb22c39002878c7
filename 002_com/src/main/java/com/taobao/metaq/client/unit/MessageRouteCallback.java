package com.taobao.metaq.client.unit;

import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;

/** Gives a message without a buyer id the message whose buyer id routes it to a unit. */
public interface MessageRouteCallback {

    Message handleRouteUser(MessageExt msg);
}
