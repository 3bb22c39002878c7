/*
 * Tracks whether the process runs in the yace environment, meaning a Diamond value equal to "1"
 * after trimming. It combines that flag with system properties to decide whether interception
 * applies and whether each split component should start. The static block fetches the value once
 * and registers an instance of this class as the listener. The listener then rewrites the volatile
 * flag on each push.
 */
package com.taobao.common.fulllinkstresstesting;

import java.io.IOException;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListenerAdapter;

public class SplitEnvUtil extends ManagerListenerAdapter{

    private static final String DATA_ID = "com.taobao.moses.env_yace";
    private static final String GROUP = "DEFAULT_GROUP";
    private static volatile Boolean isYaceEnv = false;

    static  {
        try {
            // If this throws IOException the flag stays false. The listener below is still
            // registered, so a later push can turn the flag on.
            String yaceEnv = Diamond.getConfig(DATA_ID, GROUP, 5000L);
            if ((null != yaceEnv) && yaceEnv.trim().equals("1")) {
                isYaceEnv = true;
            } else {
                isYaceEnv = false;
            }
            System.out.println("current env is yace: " + isYaceEnv);
        } catch (IOException e) {
            System.out.println("get yace env from diamond failed. DataId is " + DATA_ID);
        }
        Diamond.addListener(DATA_ID, GROUP, new SplitEnvUtil());
    }

    @Override
    public void receiveConfigInfo(String configInfo) {
        System.out.println("in listener data update:" + configInfo);
        // Unlike the other switches, a null push, a blank push or any value other than "1" turns
        // the flag off instead of being ignored.
        if ((null != configInfo) && configInfo.trim().equals("1")) {
            isYaceEnv = true;
        } else {
            isYaceEnv = false;
        }
    }

    public static boolean isYaceEnv() {
        return isYaceEnv;
    }

    public static boolean needIntercept() {
        if (isYaceEnv() && InterceptGlobalSwitch.globalEnable() && !StressTestingUtil.isTestFlowAll()) {
            // Reached only when yace is on, the global switch equals 1 and isTestFlowAll is false.
            // Even then, interception also needs this property set to exactly "1".
            String interAllowed = System.getProperty("interceptionAllowed_yace");
            if (null != interAllowed && "1".equals(interAllowed))
                return true;
        }
        return false;
    }

    public static boolean needStartMetaq() {
        return needStart(SplitType.METAQ);
    }

    public static boolean needStartDTS() {
        return needStart(SplitType.DTS);
    }

    public static boolean needStart(SplitType type){
        System.out.println("decide whether to start. Type is: " + type);
        // Outside yace every type starts. Inside yace, only the matching unStart..._yace property
        // set to "1" suppresses a start. A type with no branch here, null included, leaves unstart
        // null and returns true.
        if (isYaceEnv()){
            String unstart = null;
            if ((SplitType.METAQ == type)) {
                unstart = System.getProperty("unStartMetaq_yace");
            } else if (SplitType.DTS == type) {
                unstart = System.getProperty("unStartDTS_yace");
            } else if(SplitType.JINGWEI == type){
                unstart = System.getProperty("unStartJingwei_yace");
            }
            if (null != unstart && "1".equals(unstart))
                return false;
        }
        return true;
    }
}
