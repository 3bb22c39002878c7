/*
 * Applies the same fetch-then-listen pattern as a numeric switch, but exposes it as a boolean: the
 * switch is on only when the current value is exactly 1. initValue runs once during class
 * initialization and registers the listener, so later pushes overwrite the volatile value. It
 * returns 0 when Diamond fails, when the text is blank, or when the text is not an integer.
 */
package com.taobao.common.fulllinkstresstesting;

import com.taobao.eagleeye.EagleEye;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListenerAdapter;

public class InterceptGlobalSwitch {
    /**
     * Must stay above SWITCH_VALUE so it is non-null when initValue registers it. Blank or
     * unparsable updates are ignored, keep the last good value and skip the stdout trace.
     */
    private static ManagerListener listener = new ManagerListenerAdapter() {
        @Override
        public void receiveConfigInfo(String conf) {
            if (conf == null || StringUtils.isBlank(conf)) {
                return;
            }
            try {
                SWITCH_VALUE = Integer.parseInt(conf.trim());
                System.out.println("switch update in listener:" + conf);
            }
            catch (Exception e) {
                EagleEye.selfLog("[StressTest] Intercept global switch parse error!", e);
            }
        }
    };

    public static boolean globalEnable() {
        // Values such as 2 or -1 leave it disabled, the same as the fallback 0.
        return 1 == SWITCH_VALUE;
    }

    public static volatile int SWITCH_VALUE = initValue();

    public static final String DATA_ID = "com.taobao.moses.switch.intercept_yace";

    public static final String GROUP = "DEFAULT_GROUP";


    /**
     * Initial value of the switch. If the switch can not be retrieved, failed safe to 0
     */
    private static int initValue() {
        String conf = null;
        try {
            conf = Diamond.getConfig(DATA_ID, GROUP, 5000L);
            Diamond.addListener(DATA_ID, GROUP, listener);
        }
        catch (IOException e) {
            //不需要紧急logging到一个单独的log文件
            EagleEye.selfLog("[StressTest] Intercept global switch error!", e);
            return 0;
        }
        if (conf == null || StringUtils.isBlank(conf)) {
            //不需要紧急logging到一个单独的log文件
            EagleEye.selfLog("[StressTest] Intercept global switch is blank!");
            return 0;
        }
        try {
            return Integer.parseInt(conf.trim());
        }
        catch (Exception e) {
            //不需要紧急logging到一个单独的log文件
            EagleEye.selfLog("[StressTest] Intercept global switch error!", e);
            return 0;
        }
    }
}
