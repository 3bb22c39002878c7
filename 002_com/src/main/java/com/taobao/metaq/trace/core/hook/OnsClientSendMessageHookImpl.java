package com.taobao.metaq.trace.core.hook;

import com.alibaba.ons.open.trace.core.dispatch.AsyncDispatcher;
import com.alibaba.rocketmq.client.trace.hook.SendMessageTraceHookImpl;

/** Sends the trace of each message sent, signed, through the dispatcher to the trace topic. */
public class OnsClientSendMessageHookImpl extends SendMessageTraceHookImpl {

    public OnsClientSendMessageHookImpl(AsyncDispatcher dispatcher) {
        super(dispatcher);
    }
}
