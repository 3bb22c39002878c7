/*
 * Decides once, when the class loads, whether this host belongs to a gray environment, by querying
 * a name service over HTTP. On a match it fills the global topic and group prefixes in
 * GrayEnvConstants. The wrapper methods then prepend those prefixes while the flag is true.
 * Messages are left alone when EagleEye marks the current call as online traffic.
 */
package com.taobao.metaq.client.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.hook.ConsumeMessageHook;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.message.Message;
import com.taobao.eagleeye.EagleEye;
import com.taobao.metaq.client.grayenv.GrayEnvConstants;
import com.taobao.metaq.client.grayenv.GrayEnvConsumeMessageHook;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;
import com.taobao.metaq.trace.core.utils.HttpUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class GrayEnvPlugin {
    public static Logger log = MetaQClientLoggerUtil.getClientLogger();

    /**
     * Set only during class initialisation; no method here resets it afterwards.
     */
    private static boolean grayEnv = false;
    private static GrayEnvConsumeMessageHook consumeMessageClass = null;
    static {
        // Every Throwable is swallowed so that class loading cannot fail; the hook instance exists
        // only if the lookup succeeded.
        try {
            if (isGrayEnvIP()) {
                consumeMessageClass = new GrayEnvConsumeMessageHook();
                grayEnv = true;
                log.warn("Enable MetaQ gray enviroment.");
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Sends a GET with a GBK charset and a 3000 ms timeout. A non-200 response gives false. The
     * response's "msg" value is itself a JSON string, so it is parsed a second time. The method
     * then scans "tags" for one named "metaq.vipserver-tag" whose value is in envSet. The first
     * match sets the prefixes and stops the loop. Any exception is swallowed and the current flag
     * value is returned.
     */
    private static boolean isGrayEnvIP() {
        String hostIp = MixAll.LOCALHOST;
        String url = "http://openapi.vipserver.example/vipserver/api/armoryNode?action=view" + "&ip=" + hostIp;
        try {
            HttpUtils.HttpResult httpResult = HttpUtils.httpGet(url, null, null, "GBK", 3000L);
            if (httpResult.code != 200) {
                grayEnv = false;
            } else {
                String result = httpResult.content;
                log.info("Get env from vipServer retrun : " + result);
                JSONObject jsonObject = JSON.parseObject(JSON.parseObject(result).get("msg").toString());
                if (null != jsonObject) {
                    JSONArray tags = jsonObject.getJSONArray("tags");
                    if (null != tags && tags.size() > 0) {
                        for (int i = 0; i < tags.size(); ++i) {
                            JSONObject tag = jsonObject.getJSONArray("tags").getJSONObject(i);
                            if (tag.get("name").equals("metaq.vipserver-tag")) {
                                // This local shadows the static field, which is why the assignment
                                // below names the class explicitly.
                                String grayEnv = (String) tag.get("value");
                                if (null != grayEnv && GrayEnvConstants.envSet.contains(grayEnv)) {
                                    GrayEnvConstants.ENV_TOPIC_PRE = GrayEnvConstants.envTopicPreMap.get(grayEnv);
                                    GrayEnvConstants.ENV_GROUP_PRE = GrayEnvConstants.envGroupPreMap.get(grayEnv);
                                    GrayEnvPlugin.grayEnv = true;
                                    log.info("enable gray env : " + grayEnv);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return grayEnv;
    }



    public static ConsumeMessageHook getConsumeMessageHook() {
        try {
            if (!isGrayEnv()) {
                return null;
            }
            return consumeMessageClass;
        } catch (Exception e) {
            log.error("getConsumeMessageHook never expected.", e);
        }
        return null;
    }

    /**
     * Changes the message in place. For example, topic "T" with prefix "P_" becomes "P_T", and the
     * user property grayEnvTag is set to "true". A null message, a non-gray host or online
     * EagleEye traffic returns the message untouched.
     */
    public static Message wrapperMsg(Message msg) {
        if (isGrayEnv() && null != msg) {
            if (isOnlineEnv4EagleEye()) {
                return msg;
            }
            msg.setTopic(GrayEnvConstants.ENV_TOPIC_PRE + msg.getTopic());
            String property = msg.getProperty("grayEnvTag");
            if (null == property || !property.equals("true")) {
                msg.putUserProperty("grayEnvTag", "true");
            }
        }
        return msg;
    }

    public static String wrapperTopic(String topic) {
        if (isGrayEnv() && null != topic) {
            topic = GrayEnvConstants.ENV_TOPIC_PRE + topic;
        }
        return topic;
    }

    /**
     * Logs the resulting group at warn level on every call, even when no prefix is added.
     */
    public static String wrapperGroup(String group) {
        if (isGrayEnv()) {
            group = GrayEnvConstants.ENV_GROUP_PRE + group;
        }
        log.warn("client group is " + group);
        return group;
    }

    public static boolean isGrayEnv() {
        return grayEnv;
    }



    /**
     * Returns true when the EagleEye user data marks the current call as online traffic.
     */
    private static boolean isOnlineEnv4EagleEye() {
        String t = EagleEye.getUserData("t");
        String ufe = EagleEye.getUserData("ufe");
        // Since && binds tighter than ||, this is true when both values are blank, or when ufe
        // equals "A6" whatever t holds.
        return StringUtils.isBlank(t) && StringUtils.isBlank(ufe) || "A6".equals(ufe);
    }

}
