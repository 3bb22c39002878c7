/*
 * Drops fetched messages that belong to another deployment environment, editing the context's
 * message list in place through its iterator. It does nothing unless DPath is enabled and the
 * local app config exists.
 */
package com.taobao.metaq.client.dpath;

import com.ali.dpath.DPath;
import com.alibaba.rocketmq.client.hook.FilterMessageContext;
import com.alibaba.rocketmq.client.hook.FilterMessageHook;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.Iterator;
import java.util.List;

public class DPathMessageFilter implements FilterMessageHook {
	
	@Override
	public String hookName() {
		return "DPathMessageFilter";
	}

	@Override
	public void filterMessage(FilterMessageContext context) {
		if(!DPath.isEnable() || !DPath.isLocalAppConfigExist()){
			return;
		}
		List<MessageExt> msgList = context.getMsgList();
		Iterator<MessageExt> iterator = msgList.iterator();
		while(iterator.hasNext()){
			MessageExt msg = iterator.next();
			String targetEnv = msg.getProperty("metaq_dpath_env_key");
			// Untagged messages count as base-environment traffic, so a base machine keeps them
			// and a non-base machine drops them.
			if(null == targetEnv){
				targetEnv = "DPathBaseEnv";
			}
			if(MetaQDPathSwitch.getLocalEnv().equals("DPathBaseEnv")){ //基准机器
				if(targetEnv.equals("DPathBaseEnv")){
					continue; //基准环境不过滤
				}
				if(!DPath.envContainsApp(targetEnv,MetaQDPathSwitch.getApp() ) ){
					continue; //目标环境不含本应用，由基准接收
				}
				if(!MetaQDPathSwitch.useDPathFilter(targetEnv)){
					continue; //需要切流量时，不过滤
				}
				iterator.remove();
			}else{
				if(!targetEnv.equals(MetaQDPathSwitch.getLocalEnv())){ //非基环境，仅收本环境消息
					iterator.remove();
				}
			}
		}

	}
}
