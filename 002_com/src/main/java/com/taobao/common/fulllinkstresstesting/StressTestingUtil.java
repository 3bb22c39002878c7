package com.taobao.common.fulllinkstresstesting;

import com.taobao.eagleeye.EagleEye;

/** Stress test traffic. */
public class StressTestingUtil {

    /** Whether the current call is stress test traffic: its trace carries user data t=1. */
    public static boolean isTestFlowAll() {
        return "1".equals(EagleEye.getUserData("t"));
    }
}
