package com.aliyun.openservices.ons.api.impl.rocketmq;

import com.alibaba.rocketmq.acl.common.AclClientRPCHook;
import com.aliyun.openservices.ons.api.impl.authority.SessionCredentials;

/** Stand-in for the ONS client's ClientRPCHook: signs each request with the credentials, as Apache RocketMQ's ACL client does. */
public class ClientRPCHook extends AclClientRPCHook {

    public ClientRPCHook(SessionCredentials sessionCredentials) {
        super(sessionCredentials);
    }
}
