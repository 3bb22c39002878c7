package com.taobao.common.fulllinkstresstesting;

import com.taobao.eagleeye.EagleEye;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListenerAdapter;

public class ShadowTbapi {

    /**
     * Above URL_VALUE so it is set when initValue registers it. Blank updates are ignored, so
     * config can never reset the URL to blank.
     */
    private static ManagerListener listener = new ManagerListenerAdapter() {
        @Override
        public void receiveConfigInfo(String conf) {
            if (conf == null || StringUtils.isBlank(conf)) {
                return;
            }
            try {
                // Stored trimmed, with no format check.
                URL_VALUE = conf.trim();
            }
            catch (Exception e) {
                EagleEye.selfLog("[StressTest] ShadowTbapi url parse error!", e);
            }
        }
    };

    /**
     * Fallbacks differ: a fetch IOException gives "", while a blank config gives DEFAULT_REAL_URL,
     * so callers may see an empty URL.
     */
    public static volatile String URL_VALUE = initValue();

    private static final String DATA_ID = "com.taobao.csp.shadowtbapi.url";

    private static final String GROUP = "shadowtbapi";

    private static final String DEFAULT_REAL_URL = "https://gateway.example/gateway.do";


    /**
     * Initial URL. If the config can not be retrieved, falls back to an empty string; if it is blank, to the default URL
     */
    private static String initValue() {
        String conf = null;
        try {
            conf = Diamond.getConfig(DATA_ID, GROUP, 5000L);
            Diamond.addListener(DATA_ID, GROUP, listener);
        }
        catch (IOException e) {
            //不需要紧急logging到一个单独的log文件
            EagleEye.selfLog("[StressTest] shadetbapi url error!", e);
            return "";
        }
        if (conf == null || StringUtils.isBlank(conf)) {
            //不需要紧急logging到一个单独的log文件
            EagleEye.selfLog("[StressTest] shadetbapi url is blank!");
            return DEFAULT_REAL_URL;
        }
        try {
            return conf.trim();
        }
        catch (Exception e) {
            //不需要紧急logging到一个单独的log文件
            EagleEye.selfLog("[StressTest] shadetbapi url error!", e);
            return DEFAULT_REAL_URL;
        }
    }
}
