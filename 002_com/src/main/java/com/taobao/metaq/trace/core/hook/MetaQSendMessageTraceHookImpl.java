/*
 * Times each send and logs one publish trace line for it. The before call stores the start time as
 * a Long on the RocketMQ context; the after call builds a single-bean MetaQTraceContext from the
 * message, the send result or exception, and that start time. A send with neither a result nor an
 * exception produces no line.
 */
package com.taobao.metaq.trace.core.hook;

import com.alibaba.rocketmq.client.hook.SendMessageContext;
import com.alibaba.rocketmq.client.hook.SendMessageHook;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageConst;
import com.alibaba.rocketmq.remoting.common.RemotingUtil;
import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.trace.core.common.MetaQTraceBean;
import com.taobao.metaq.trace.core.common.MetaQTraceConstants;
import com.taobao.metaq.trace.core.common.MetaQTraceContext;
import com.taobao.metaq.trace.core.common.MetaQTraceLogUtils;

import java.util.Collections;

/**
 * Writes a publish trace line for each message sent (see {@link MetaQTraceLogUtils#pubAfterTraceLog}),
 * once its result or exception is known: RocketMQ also calls the hook right after handing an async
 * or oneway request on, with neither.
 */
public class MetaQSendMessageTraceHookImpl implements SendMessageHook, MetaQTraceConstants {

    @Override
    public String hookName() {
        return "MetaQSendMessageTraceHook";
    }

    @Override
    public void sendMessageBefore(SendMessageContext context) {
        // Stored as a Long; the after call uses it only if it is still a Long, otherwise costTime
        // is 0.
        context.setMqTraceContext(System.currentTimeMillis());
    }

    @Override
    public void sendMessageAfter(SendMessageContext context) {
        Message message = context.getMessage();
        SendResult result = context.getSendResult();
        // With neither a result nor an exception the outcome is not known yet, so nothing is
        // logged for this call.
        if (result == null && context.getException() == null) {
            return;
        }
        MetaQTraceBean bean = new MetaQTraceBean();
        bean.setTopic(message.getTopic());
        // A failed send has no result, so the message id, and with it the request id, is null.
        bean.setMsgId(result == null ? null : result.getMsgId());
        bean.setOriginMsgId(message.getProperty(MessageConst.PROPERTY_ORIGIN_MESSAGE_ID));
        bean.setTags(message.getTags());
        bean.setKeys(message.getKeys());
        bean.setBuyerId(message.getBuyerId());
        bean.setBodyLength(message.getBody() == null ? 0 : message.getBody().length);
        bean.setClientHost(RemotingUtil.getLocalAddress());
        bean.setBornHost(context.getBornHost());
        bean.setStoreHost(String.valueOf(context.getBrokerAddr()));
        bean.setBrokerName(context.getMq() == null ? null : context.getMq().getBrokerName());
        // -1 marks that no queue was chosen; the offset uses -1 in the same way when no result
        // came back.
        bean.setQueueId(context.getMq() == null ? -1 : context.getMq().getQueueId());
        bean.setOffset(result == null ? -1 : result.getQueueOffset());
        bean.setMsgType(context.getMsgType() == null ? 0 : context.getMsgType().ordinal());
        bean.setProps(message.getProperties());
        bean.setTraceId(message.getProperty(TRACE_ID));
        bean.setRpcId(message.getProperty(RPC_ID));

        MetaQTraceContext trace = new MetaQTraceContext();
        trace.setGroup(context.getProducerGroup());
        trace.setTraceBeans(Collections.singletonList(bean));
        // For example, a send started at 5000 and finished at 5040 gives 40 ms.
        trace.setCostTime(context.getMqTraceContext() instanceof Long
                ? System.currentTimeMillis() - (Long) context.getMqTraceContext() : 0);
        // Only SEND_OK counts as success; any other status is logged by name with result code -1,
        // and a missing result is logged as "FAILED".
        trace.setSuccess(result != null && result.getSendStatus() == SendStatus.SEND_OK);
        trace.setStatus(result != null ? result.getSendStatus().name() : "FAILED");
        trace.setResultCode(trace.isSuccess() ? 0 : -1);
        trace.setErrorMsg(context.getException() == null ? null : context.getException().getMessage());
        trace.setClusterTest("1".equals(EagleEye.getUserData("t")));
        trace.setRequestId(bean.getMsgId());
        MetaQTraceLogUtils.pubAfterTraceLog(trace);
    }
}
