/*
 * Subscribes callbacks to Diamond configuration entries and keeps them in step with later changes.
 * Each subscription registers a listener, reads the current value once and hands it to the
 * callback, and is then recorded. The static environment field and the subscription list are
 * shared state, read and written inside the two synchronized methods. changeDiamond replays that
 * list to move every subscription onto a new environment. A separate helper turns
 * semicolon-separated key/value config text into an upper-cased map.
 */
package com.ali.unit.rule.util;

import com.ali.unit.rule.constant.RouterConstant;
import com.taobao.middleware.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;
import org.apache.flink.shaded.com.taobao.diamond.mq.client.impl.DiamondEnv;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;

public class DiamondUtil {

    private static Logger           logger           = LogStaticUtil.initLog(DiamondUtil.class, "sys/system_data");
    /**
     * Environment that every recorded subscription is registered on; null means the static Diamond
     * client is used. It is set by the first subscription and replaced by changeDiamond.
     */
    private static DiamondEnv       usedDiamondEnv   = null;
    /**
     * Every subscription made so far, in the order it was added. Entries are never removed, so
     * changeDiamond re-registers all of them.
     */
    private static List<OneDiamondData> diamondList = new ArrayList<>();

    //获取diamond数据，并设置自己的listener，以便于diamon更改后自动更新
    public static void getDiamondStrAndSetListener(String diamondDataId, String diamondGroupId,
                                                   final CallBack callBack) {
        // Forwards each pushed config value to the same callback that receives the initial read.
        ManagerListener listener = new ManagerListener() {
            public Executor getExecutor() {
                return null;
            }

            public void receiveConfigInfo(final String s) {
                callBack.doProcess(s);
            }
        };
        // The overload below also reads the current value once, so callBack sees the initial text
        // first and then every later change.
        getDiamondStrAndSetListener(diamondDataId, diamondGroupId, listener, callBack);
    }

    //获取diamond数据，并设置自己的listener，以便于diamon更改后自动更新
    public static synchronized void getDiamondStrAndSetListener(String diamondDataId, String diamondGroupId,
                                                                ManagerListener listener, CallBack callBack){
        // The first listener takes the system's diamond env; later ones join the env in use.
        if (diamondList.isEmpty()) {
            usedDiamondEnv = SystemUtil.getSysDiamondEnv();
        }
        // If SystemUtil gives null here, registration and reads fall through to the static Diamond
        // client.
        initDiamondAndListener(usedDiamondEnv, diamondDataId, diamondGroupId, listener, callBack);

        //在完成了diamond数据添加后，再将什么数据，用了什么listener放入一个list，以便于在diamond env变化后，重新加入diamond数据
        OneDiamondData oneDiamondData = new OneDiamondData().setDiamondDataId(diamondDataId).setDiamondGroupId(diamondGroupId)
                .setListener(listener).setCallBack(callBack);
        // Recorded even when initDiamondAndListener failed and reported through doException, so an
        // environment switch retries that subscription.
        diamondList.add(oneDiamondData);
    }

    /**
     * Synchronized so two environment switches, or a switch and a new subscription, cannot
     * interleave their remove and re-add steps.
     */
    public static synchronized void changeDiamond(DiamondEnv env){
        logger.info("changeDiamond env start.usedDiamondEnv:"+ usedDiamondEnv + " changed :" + env);
        // A null env is ignored. An env equal to the current one changes nothing. When no env is
        // in use yet, any non-null env triggers the move.
        if(env == null || (usedDiamondEnv != null && env.equals(usedDiamondEnv))){
            return;
        }
        //遍历所有的diamond数据，重新加入diamond新环境
        for(OneDiamondData oneDiamondData : diamondList){
            String diamondDataId = oneDiamondData.getDiamondDataId();
            String diamondGroupId = oneDiamondData.getDiamondGroupId();
            ManagerListener listener = oneDiamondData.getListener();
            CallBack callBack = oneDiamondData.getCallBack();
            // The listener is removed from the old environment before it is added to the new one,
            // so it is not left on both. The re-add also re-reads the value and passes it to the
            // callback.
            removeListener(usedDiamondEnv, diamondDataId, diamondGroupId, listener);
            initDiamondAndListener(env, diamondDataId, diamondGroupId, listener, callBack);
        }
        // Assigned only after the loop, so every removeListener call above still targets the old
        // environment.
        usedDiamondEnv = env;
        logger.info("changeDiamond env end. current usedDiamondEnv:"+ usedDiamondEnv);
    }

    public static boolean isNullStr(String str){
        // True for null, "" and "null" in any letter case; a whitespace-only string returns false.
        return str == null || "".equalsIgnoreCase(str) || "null".equalsIgnoreCase(str);
    }

    public static Map<String, String> changeDiamondValueToKVMAp(String diamondValue) {
        Map<String, String> resultMap = new ConcurrentHashMap<String, String>(16);
        if (StringUtils.isBlank(diamondValue)) {
            return resultMap;
        }
        // Line breaks and tabs are removed before splitting, so multi-line config parses as one
        // line. Spaces are kept and become part of keys and values.
        diamondValue = diamondValue.replace("\n", "").replace("\r", "").replace("\t", "");
        String[] pushEnvArray = diamondValue.split(";");
        for (String oneKv : pushEnvArray) {
            if (StringUtils.isBlank(oneKv)) {
                continue;
            }
            // An entry without "<=>" is skipped. Text after a second "<=>" is dropped. Example:
            // "a<=>x;b<=>y" gives {A=X, B=Y}; a repeated key keeps the last value.
            String[] kvArray = oneKv.split(RouterConstant.K_V_SPLIT);
            if (kvArray.length < 2) {
                continue;
            }
            // Both sides are upper-cased, so callers must look up keys in upper case.
            resultMap.put(kvArray[0].toUpperCase(), kvArray[1].toUpperCase());
        }
        return resultMap;
    }

    /**
     * Same null-env rule as initDiamondAndListener: null means the static Diamond client.
     */
    private static void removeListener(DiamondEnv env,String diamondDataId, String diamondGroupId, ManagerListener listener){
        if (env == null) {
            Diamond.removeListener(diamondDataId, diamondGroupId, listener);
        } else {
            env.removeListener(diamondDataId, diamondGroupId, listener);
        }
    }

    private static void initDiamondAndListener(DiamondEnv env,String diamondDataId, String diamondGroupId,
                                               ManagerListener listener, CallBack callBack){
        // Registration comes first, then the read. An exception from either step, or from
        // doProcess itself, goes to doException; if registration throws, no read happens.
        try {
            if (env == null) {
                Diamond.addListener(diamondDataId, diamondGroupId, listener);
            } else {
                List<ManagerListener> list = new ArrayList<ManagerListener>();
                list.add(listener);
                env.addListeners(diamondDataId, diamondGroupId, list);
            }
            String diamondStr;
            if (env == null) {
                diamondStr = Diamond.getConfig(diamondDataId, diamondGroupId, RouterConstant.DIAMOND_READ_TIME_OUT);
            } else {
                diamondStr = env.getConfig(diamondDataId, diamondGroupId, RouterConstant.DIAMOND_READ_TIME_OUT);
            }
            // The text read within DIAMOND_READ_TIME_OUT is passed on unchanged.
            callBack.doProcess(diamondStr);
        } catch (Exception e) {
            callBack.doException(e);
        }
    }


    /**
     * doProcess receives raw config text, both from the first read and from every push.
     * doException receives failures from registering, reading or processing.
     */
    public static interface CallBack{
        public void doProcess(String s);
        public void doException(Exception e);
    }


    /**
     * One remembered subscription. Its setters return this so they can be chained when the entry
     * is built.
     */
    private static class OneDiamondData{
        private String diamondDataId;
        private String diamondGroupId;
        private ManagerListener listener;
        private CallBack callBack;

        public String getDiamondDataId() {
            return diamondDataId;
        }

        public OneDiamondData setDiamondDataId(String diamondDataId) {
            this.diamondDataId = diamondDataId;
            return this;
        }

        public String getDiamondGroupId() {
            return diamondGroupId;
        }

        public OneDiamondData setDiamondGroupId(String diamondGroupId) {
            this.diamondGroupId = diamondGroupId;
            return this;
        }

        public ManagerListener getListener() {
            return listener;
        }

        public OneDiamondData setListener(ManagerListener listener) {
            this.listener = listener;
            return this;
        }

        public CallBack getCallBack() {
            return callBack;
        }

        public OneDiamondData setCallBack(CallBack callBack) {
            this.callBack = callBack;
            return this;
        }
    }
}
