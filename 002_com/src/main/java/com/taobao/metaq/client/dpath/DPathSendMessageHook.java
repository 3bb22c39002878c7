/*
 * Before each send, when DPath is enabled, tags the message with a target environment derived from
 * the trace context's dpath_env value. It uses the same property key that DPathMessageFilter reads
 * on the consuming side.
 */
package com.taobao.metaq.client.dpath;

import com.ali.dpath.DPath;
import com.alibaba.rocketmq.client.hook.SendMessageContext;
import com.alibaba.rocketmq.client.hook.SendMessageHook;
import com.alibaba.rocketmq.common.message.Message;
import com.taobao.eagleeye.EagleEye;

public class DPathSendMessageHook implements SendMessageHook {

	@Override
	public String hookName() {
		return "DPathSendMessageHook";
	}

	@Override
	public void sendMessageBefore(SendMessageContext context) {
		if(DPath.isEnable()){
			Message msg = context.getMessage();
			if(null != msg){
				String env = EagleEye.getUserData("dpath_env");
				msg.putUserProperty("metaq_dpath_env_key", DPath.getTargetEnv(env));
			}
		}
	}

	@Override
	public void sendMessageAfter(SendMessageContext context) {

	}

}
