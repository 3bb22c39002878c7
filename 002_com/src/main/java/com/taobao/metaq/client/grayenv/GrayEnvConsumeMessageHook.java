package com.taobao.metaq.client.grayenv;

import com.alibaba.rocketmq.client.hook.ConsumeMessageContext;
import com.alibaba.rocketmq.client.hook.ConsumeMessageHook;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.taobao.eagleeye.EagleEye;

/**
 * While gray messages are consumed, marks the trace as gray traffic ("ufe" user data), so that
 * messages sent meanwhile stay in the gray environment.
 */
public class GrayEnvConsumeMessageHook implements ConsumeMessageHook {

    @Override
    public String hookName() {
        return "GrayEnvConsumeMessageHook";
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        for (MessageExt msg : context.getMsgList()) {
            if ("true".equals(msg.getProperty("grayEnvTag"))) {
                EagleEye.putUserData("ufe", "gray");
                return;
            }
        }
    }

    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
        if ("gray".equals(EagleEye.getUserData("ufe"))) {
            EagleEye.clearRpcContext();
        }
    }
}
