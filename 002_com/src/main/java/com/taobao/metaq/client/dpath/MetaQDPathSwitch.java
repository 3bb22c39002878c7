package com.taobao.metaq.client.dpath;

import com.ali.dpath.DPath;

/** How MetaQ clients follow DPath environment routing. */
public class MetaQDPathSwitch {

    private static final String BASE_ENV = "DPathBaseEnv";

    public static String getLocalEnv() {
        return DPath.getLocalEnv();
    }

    public static String getApp() {
        return DPath.APPNAME;
    }

    /** Whether a base machine keeps the messages of the environment from its consumers. */
    public static boolean useDPathFilter(String env) {
        return Boolean.TRUE.equals(DPath.getMsgFilterEnable(env, getApp()));
    }

    /** Whether this machine's consumers get groups of their own environment: DPath routes it outside the base. */
    public static boolean isWrapConsumer() {
        return DPath.isEnable() && DPath.isLocalAppConfigExist() && !BASE_ENV.equals(getLocalEnv());
    }
}
