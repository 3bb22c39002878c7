/*
 * Maintains a per-key ratio table parsed from a Diamond config string of the form
 * key:ratio;key:ratio, and decides on each call whether a key's draw falls outside its ratio.
 * initValue builds the table once, at class initialization. After that, the listener replaces it
 * by assigning a freshly built map to the volatile field instead of editing the shared map.
 * Readers therefore see either the old table or the new one. A fetch error or a blank config
 * starts with an empty map, so missRation returns false for every key.
 */
package com.taobao.common.fulllinkstresstesting;

import com.taobao.eagleeye.EagleEye;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListenerAdapter;

public class RationControl {

    private static ManagerListener listener = new ManagerListenerAdapter() {
        @Override
        public void receiveConfigInfo(String conf) {
            // On a blank push the current table is kept. Otherwise the parse matches initValue,
            // and a push with no valid entries installs an empty table.
            if (conf == null || StringUtils.isBlank(conf)) {
                EagleEye.selfLog("[StressTest] ratio control is blank!");
                return;
            }
            try {
                Map<String, RatioMember> map = new HashMap<String, RatioMember>();
                String[] keyValues = conf.trim().split(";");
                for (String keyValue : keyValues) {
                    String[] pair = keyValue.split(":");
                    // Entries that do not split into exactly two parts are skipped silently. "c"
                    // and "a:1:2" both yield no entry. "a:" also splits into a single part,
                    // because trailing empty strings are dropped.
                    if (pair.length == 2) {
                        try {
                            String key = pair[0].trim();
                            int value = Integer.parseInt(pair[1].trim());
                            // A repeated key keeps the value from its last occurrence, since each
                            // put overwrites the earlier one.
                            map.put(key, new RatioMember(key, value));
                        }
                        catch (Exception e) {
                            EagleEye.selfLog("[StressTest] ratio control error:" + keyValue, e);
                        }
                    }
                }
                EagleEye.selfLog("[StressTest] ratio control parse:" + map);
                RATIO_CONTROL = map;
            }
            catch (Exception e) {
                EagleEye.selfLog("[StressTest] ratio control error!", e);
            }
        }
    };

    public static volatile Map<String, RatioMember> RATIO_CONTROL = initValue();

    public static final String DATA_ID = "ratio-control";

    public static final String GROUP = "fulllinkstresstesting";


    /**
     * Initial ratio map, parsed from "key:ratio;key:ratio". If the config can not be retrieved, falls back to an empty map
     */
    private static Map<String, RatioMember> initValue() {
        String conf = null;
        try {
            conf = Diamond.getConfig(DATA_ID, GROUP, 5000L);
            Diamond.addListener(DATA_ID, GROUP, listener);
        }
        catch (IOException e) {
            //不需要紧急logging到一个单独的log文件
            EagleEye.selfLog("[StressTest] ratio control error!", e);
            return new HashMap<String, RatioMember>();
        }
        if (conf == null || StringUtils.isBlank(conf)) {
            //不需要紧急logging到一个单独的log文件
            EagleEye.selfLog("[StressTest] ratio control is blank!");
            return new HashMap<String, RatioMember>();
        }
        try {
            Map<String, RatioMember> map = new HashMap<String, RatioMember>();
            String[] keyValues = conf.trim().split(";");
            for (String keyValue : keyValues) {
                // Example: "a:30; b:x ;c" gives a → 30. " b:x " is trimmed per part, fails to
                // parse and is logged. "c" is dropped.
                String[] pair = keyValue.split(":");
                if (pair.length == 2) {
                    try {
                        String key = pair[0].trim();
                        int value = Integer.parseInt(pair[1].trim());
                        map.put(key, new RatioMember(key, value));
                    }
                    catch (Exception e) {
                        EagleEye.selfLog("[StressTest] ratio control error:" + keyValue, e);
                    }
                }
            }
            EagleEye.selfLog("[StressTest] ratio control parse:" + map);
            return map;
        }
        catch (Exception e) {
            //不需要紧急logging到一个单独的log文件
            EagleEye.selfLog("[StressTest] ratio control error!", e);
            return new HashMap<String, RatioMember>();
        }
    }


    /**
     * Returns false when there is no table or no entry for the key, so unlisted keys are never
     * reported as missed. Otherwise it draws value.nextValue() and reports a miss when the draw is
     * at least the ratio. For example, with ratio 30 a draw of 45 gives true and a draw of 29
     * gives false.
     */
    public static boolean missRation(String key) {
        if (RATIO_CONTROL == null) {
            return false;
        }
        RatioMember value = RATIO_CONTROL.get(key);
        if (value == null) {
            return false;
        }
        int random = value.nextValue();
        if (random >= value.getRatio()) {
            return true;
        }
        return false;
    }
}
