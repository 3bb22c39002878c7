/*
 * Builds a trace of each consume. Before, it turns each received message into a MetaQTraceBean,
 * wraps them in a MetaQTraceContext stored on the RocketMQ context, and logs. After, it reads that
 * same object back, turns its start time into elapsed time, adds the outcome and logs again, so
 * both calls must see the same ConsumeMessageContext.
 */
package com.taobao.metaq.trace.core.hook;

import com.alibaba.rocketmq.client.hook.ConsumeMessageContext;
import com.alibaba.rocketmq.client.hook.ConsumeMessageHook;
import com.alibaba.rocketmq.common.message.MessageConst;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.remoting.common.RemotingUtil;
import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.trace.core.common.MetaQTraceBean;
import com.taobao.metaq.trace.core.common.MetaQTraceConstants;
import com.taobao.metaq.trace.core.common.MetaQTraceContext;
import com.taobao.metaq.trace.core.common.MetaQTraceLogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Writes subscribe trace lines before and after each consume of messages (see {@link MetaQTraceLogUtils}). */
public class MetaQConsumeMessageHookImpl implements ConsumeMessageHook, MetaQTraceConstants {

    @Override
    public String hookName() {
        return "MetaQConsumeMessageHook";
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        List<MetaQTraceBean> beans = new ArrayList<>();
        for (MessageExt message : context.getMsgList()) {
            MetaQTraceBean bean = new MetaQTraceBean();
            bean.setTopic(message.getTopic());
            bean.setMsgId(message.getMsgId());
            bean.setOriginMsgId(message.getProperty(MessageConst.PROPERTY_ORIGIN_MESSAGE_ID));
            bean.setTags(message.getTags());
            bean.setKeys(message.getKeys());
            bean.setBuyerId(message.getBuyerId());
            // A null body is recorded as length 0 instead of throwing.
            bean.setBodyLength(message.getBody() == null ? 0 : message.getBody().length);
            bean.setClientHost(RemotingUtil.getLocalAddress());
            bean.setBornHost(message.getBornHostString());
            bean.setStoreHost(String.valueOf(message.getStoreHost()));
            bean.setStoreTime(message.getStoreTimestamp());
            // The context may hold no message queue; the broker name is then null.
            bean.setBrokerName(context.getMq() == null ? null : context.getMq().getBrokerName());
            bean.setQueueId(message.getQueueId());
            bean.setOffset(message.getQueueOffset());
            bean.setRetryTimes(message.getReconsumeTimes());
            bean.setProps(message.getProperties());
            bean.setTraceId(message.getProperty(TRACE_ID));
            bean.setRpcId(message.getProperty(RPC_ID));
            beans.add(bean);
        }
        MetaQTraceContext trace = new MetaQTraceContext();
        trace.setGroup(context.getConsumerGroup());
        trace.setTraceBeans(beans);
        // A fresh random UUID, so each consume gets its own request id.
        trace.setRequestId(UUID.randomUUID().toString());
        // True only when EagleEye user data "t" equals "1"; any other value, or none, gives false.
        trace.setClusterTest("1".equals(EagleEye.getUserData("t")));
        // Holds the start time for now; consumeMessageAfter subtracts it, so a start at 1000 and
        // an end at 1250 give 250 ms.
        trace.setCostTime(System.currentTimeMillis());
        // Stored so that consumeMessageAfter can find this object; without it the after call would
        // log nothing.
        context.setMqTraceContext(trace);
        MetaQTraceLogUtils.traceBeforeSubMessages(trace);
    }

    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
        // Returns without logging when the before call stored nothing here or the slot holds
        // another type.
        if (!(context.getMqTraceContext() instanceof MetaQTraceContext)) {
            return;
        }
        MetaQTraceContext trace = (MetaQTraceContext) context.getMqTraceContext();
        trace.setCostTime(System.currentTimeMillis() - trace.getCostTime());
        trace.setSuccess(context.isSuccess());
        trace.setStatus(context.getStatus());
        trace.setResultCode(context.isSuccess() ? 0 : -1);
        MetaQTraceLogUtils.traceAfterSubMessages(trace);
    }
}
