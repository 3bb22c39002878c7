package com.taobao.metaq.trace.core.hook;

import com.alibaba.ons.open.trace.core.dispatch.AsyncDispatcher;
import com.alibaba.rocketmq.client.trace.hook.ConsumeMessageTraceHookImpl;

/** Sends the trace of each consume of messages, signed, through the dispatcher to the trace topic. */
public class OnsConsumeMessageHookImpl extends ConsumeMessageTraceHookImpl {

    public OnsConsumeMessageHookImpl(AsyncDispatcher dispatcher) {
        super(dispatcher);
    }
}
