/*
 * On send, copies the caller's EagleEye trace id and rpc id into the message's user properties so
 * that its consumers can read them; the after call does nothing.
 */
package com.taobao.metaq.trace.core.hook;

import com.alibaba.rocketmq.client.hook.SendMessageContext;
import com.alibaba.rocketmq.client.hook.SendMessageHook;
import com.alibaba.rocketmq.common.message.Message;
import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.trace.core.common.MetaQTraceConstants;

/** Puts the trace of the sending call, if any, into the message, so that its consumers continue it. */
public class MetaQSendMessageHookImpl implements SendMessageHook, MetaQTraceConstants {

    @Override
    public String hookName() {
        return "MetaQSendMessageHook";
    }

    @Override
    public void sendMessageBefore(SendMessageContext context) {
        Message message = context.getMessage();
        String traceId = EagleEye.getTraceId();
        // Skips when no trace is active, and leaves alone a message that already carries a trace
        // id, so its existing trace id and rpc id are kept.
        if (traceId != null && message.getProperty(TRACE_ID) == null) {
            message.putUserProperty(TRACE_ID, traceId);
            message.putUserProperty(RPC_ID, EagleEye.getRpcId());
        }
    }

    @Override
    public void sendMessageAfter(SendMessageContext context) {}
}
