/*
 * Holds constant key names for MetaQ client settings read from Properties; all are public static
 * final Strings, so the compiler inlines them into callers, and changing one means recompiling
 * those callers.
 */
package com.taobao.metaq.client;

/**
 * 定义metaq相关配置的、放在properties配置中的key及常量
 */
public class ExternConst {

    public static final String PROPERTY_KEY_FILES = "rocketmq.client.keyFile";

    public static final String PROPERTY_ONS_CHANNEL = "OnsChannel";

    public static final String PROPERTY_ACCESSKEY = "AccessKey";

    public static final String PROPERTY_SECRETKEY = "SecretKey";

    public static final String PROPERTY_ROCKET_AUTH_ENABLED = "AuthEnabled";

    public static final String PROPERTY_WS_DOMAIN_NAME = "NameserverDomain";

    public static final String PROPERTY_WS_DOMAIN_SUBGROUP = "NameserverSubgroup";

    public static final String PROPERTY_INSTANCE_ID = "InstanceId";

    public static final String MsgTraceSwitch = "MsgTraceSwitch";

    public static final String NAMESRV_ADDR = "NAMESRV_ADDR";


}
