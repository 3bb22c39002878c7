/*
 * Holds an integer switch that is fetched from Diamond once, during class initialization, and then
 * kept current by a registered listener. The value is published through a volatile public field so
 * that readers on other threads see updates. At startup, a fetch error, a blank config or
 * non-integer text all yield 0.
 */
package com.taobao.common.fulllinkstresstesting;

import com.taobao.eagleeye.EagleEye;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListenerAdapter;

public class DayStressSwitch {

    /**
     * Declared above SWITCH_VALUE because static fields initialize in textual order and initValue
     * registers this listener. A blank or unparsable push is dropped, so " 7 " becomes 7 but "abc"
     * keeps the previous value.
     */
    private static ManagerListener listener = new ManagerListenerAdapter() {
        @Override
        public void receiveConfigInfo(String conf) {
            if (conf == null || StringUtils.isBlank(conf)) {
                return;
            }
            try {
                SWITCH_VALUE = Integer.parseInt(conf.trim());
            }
            catch (Exception e) {
                EagleEye.selfLog("[StressTest] switch parse error!", e);
            }
        }
    };

    public static volatile int SWITCH_VALUE = initValue();

    public static final String DATA_ID = "com.taobao.wagbridge.switch.split_yace";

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
            EagleEye.selfLog("[StressTest] switch error!", e);
            return 0;
        }
        if (conf == null || StringUtils.isBlank(conf)) {
            //不需要紧急logging到一个单独的log文件
            EagleEye.selfLog("[StressTest] switch is blank!");
            return 0;
        }
        try {
            return Integer.parseInt(conf.trim());
        }
        catch (Exception e) {
            //不需要紧急logging到一个单独的log文件
            EagleEye.selfLog("[StressTest] switch error!", e);
            return 0;
        }
    }

}
