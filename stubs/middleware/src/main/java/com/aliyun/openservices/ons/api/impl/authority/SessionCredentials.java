package com.aliyun.openservices.ons.api.impl.authority;

import java.util.Properties;

/**
 * Stand-in for the ONS client's SessionCredentials: Apache RocketMQ's ACL credentials (access key,
 * secret key), with the key file's name and the channel the client runs on ("OnsChannel", by
 * default ALIYUN).
 */
public class SessionCredentials extends com.alibaba.rocketmq.acl.common.SessionCredentials {

    public static final String KeyFile = KEY_FILE;

    private String onsChannel = "ALIYUN";

    @Override
    public void updateContent(Properties properties) {
        super.updateContent(properties);
        String channel = properties.getProperty("OnsChannel");
        if (channel != null && !channel.trim().isEmpty()) {
            onsChannel = channel.trim();
        }
    }

    public String getOnsChannel() {
        return onsChannel;
    }
}
