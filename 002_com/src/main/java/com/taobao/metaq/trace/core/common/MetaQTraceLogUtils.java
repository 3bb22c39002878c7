package com.taobao.metaq.trace.core.common;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.TraceLogger;
import com.taobao.metaq.trace.core.utils.MixUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListenerAdapter;

public class MetaQTraceLogUtils implements MetaQTraceConstants {
    public static final TraceLogger subTraceLog;
    public static final TraceLogger pubTraceLog;
    // 日志开关
    private static volatile boolean traceLogOn = true;
    private static volatile Set<String> groups = new HashSet<String>();
    // eagleeye日志开关
    private static volatile boolean eagleEyeTraceOn = true;
    private static volatile Set<String> eagleEyeTraceGroupWl = new HashSet<String>();

    static {
        subTraceLog = EagleEye.traceLoggerBuilder("subTraceLog")
            .entryDelimiter('\u0002')
            .baseLogFilePath("metaq/mqtrace/subTraceLog.log")
            .maxFileSizeMB(200)
            .maxBackupIndex(5)
            .buildSingleton();

        pubTraceLog = EagleEye.traceLoggerBuilder("pubTraceLog")
            .entryDelimiter('\u0002')
            .baseLogFilePath("metaq/mqtrace/pubTraceLog.log")
            .maxFileSizeMB(200)
            .maxBackupIndex(5)
            .buildSingleton();

        try {
            String configInfo = Diamond.getConfig("traceLogSwitch", "MQ_TRACE", 3000L);
            setTraceLogSwitch(configInfo);
        } catch (IOException e) {
        }
        Diamond.addListener("traceLogSwitch", "MQ_TRACE", new ManagerListenerAdapter() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                setTraceLogSwitch(configInfo);
            }
        });
    }

    private static void setTraceLogSwitch(String configInfo) {
        if (StringUtils.isNotBlank(configInfo)) {
            Properties props = MixUtils.string2Properties(configInfo.trim());
            String tmp = (String)props.get("switch");
            if (StringUtils.isNotBlank(tmp)) {
                traceLogOn = Boolean.valueOf(tmp);
            }
            if (!traceLogOn) {
                tmp = (String)props.get("groups");
                if (StringUtils.isNotBlank(tmp)) {
                    String[] groupArr = tmp.trim().split(",");
                    groups = new HashSet<String>(Arrays.asList(groupArr));
                }
            }
            // eagleeye日志总开关
            tmp = props.getProperty("eagleEyeTraceOn");
            if (StringUtils.isNotBlank(tmp)) {
                eagleEyeTraceOn = Boolean.valueOf(tmp);
            }
            // 当eagleeye开关关闭时，按group添加到白名单，可以开
            tmp = props.getProperty("eagleEyeTraceGroupWl");
            if (StringUtils.isNotBlank(tmp)) {
                String[] groupArr = tmp.trim().split(",");
                if (groupArr != null) {
                    eagleEyeTraceGroupWl = new HashSet<String>(Arrays.asList(groupArr));
                }
            }
        }
    }

    public static boolean isTraceLogOn() {
        return traceLogOn;
    }

    public static boolean isTraceLogOn(String group) {
        return traceLogOn || groups.contains(group);
    }

    public static boolean isEagleEyeTraceOn(String group) {
        return eagleEyeTraceOn || eagleEyeTraceGroupWl.contains(group);
    }

    public static void pubAfterTraceLog(MetaQTraceContext ctx) {
        if (isTraceLogOn(ctx.getGroup())) {
            MetaQTraceBean traceBean = ctx.getTraceBeans().get(0);
            StringBuilder sb = new StringBuilder(256);
            sb.append(ctx.getGroup()).append('\u0001')
                .append(traceBean.getTopic()).append('\u0001')
                .append(traceBean.getMsgId()).append('\u0001')
                .append(MixUtils.replaceNull(traceBean.getOriginMsgId())).append('\u0001')
                .append(MixUtils.replaceNull(traceBean.getTags())).append('\u0001')
                .append(MixUtils.replaceNull(traceBean.getKeys())).append('\u0001')
                .append(MixUtils.replaceNull(traceBean.getBuyerId())).append('\u0001')
                .append(MixUtils.replaceNull(traceBean.getTransferFlag())).append('\u0001')
                .append(MixUtils.replaceNull(traceBean.getCorrectionFlag())).append('\u0001')
                .append(traceBean.getBodyLength()).append('\u0001')
                .append(traceBean.getClientHost()).append('\u0001')
                .append(traceBean.getBornHost()).append('\u0001')
                .append(traceBean.getStoreHost()).append('\u0001')
                .append(traceBean.getBrokerName()).append('\u0001')
                .append(traceBean.getQueueId()).append('\u0001')
                .append(traceBean.getOffset()).append('\u0001')
                .append(ctx.getCostTime()).append('\u0001')
                .append(ctx.isSuccess()).append('\u0001')
                .append(MixUtils.replaceNull(ctx.getStatus())).append('\u0001')
                .append(ctx.getResultCode()).append('\u0001')
                .append(MixUtils.replaceNull(ctx.getErrorMsg())).append('\u0001')
                .append(printProps(traceBean.getProps())).append('\u0001')
                .append(ctx.getRegionId()).append('\u0001')
                .append(traceBean.getMsgType());

            String traceId = traceBean.getTraceId();
            String rpcId = traceBean.getRpcId();
            int logType = ctx.isClusterTest() ? 1 : 0;
            pubTraceLog.traceWithContext(
                traceId,
                rpcId,
                logType,
                MetaQType.METAQ.toString(),
                "pubAfter")
                .logLine(sb.toString());
        }
    }

    public static void traceBeforeSubMessages(MetaQTraceContext ctx) {
        if (isTraceLogOn(ctx.getGroup())) {
            StringBuilder sb = new StringBuilder(256);
            for (MetaQTraceBean traceBean : ctx.getTraceBeans()) {
                sb.delete(0, sb.length());
                sb.append(ctx.getGroup()).append('\u0001')
                    .append(traceBean.getTopic()).append('\u0001')
                    .append(traceBean.getMsgId()).append('\u0001')
                    .append(MixUtils.replaceNull(traceBean.getOriginMsgId())).append('\u0001')
                    .append(ctx.getRequestId()).append('\u0001')
                    .append(MixUtils.replaceNull(traceBean.getTags())).append('\u0001')
                    .append(MixUtils.replaceNull(traceBean.getKeys())).append('\u0001')
                    .append(MixUtils.replaceNull(traceBean.getBuyerId())).append('\u0001')
                    .append(MixUtils.replaceNull(traceBean.getTransferFlag())).append('\u0001')
                    .append(MixUtils.replaceNull(traceBean.getCorrectionFlag())).append('\u0001')
                    .append(traceBean.getBodyLength()).append('\u0001')
                    .append(traceBean.getClientHost()).append('\u0001')
                    .append(traceBean.getBornHost()).append('\u0001')
                    .append(traceBean.getStoreHost()).append('\u0001')
                    .append(traceBean.getStoreTime()).append('\u0001')
                    .append(traceBean.getBrokerName()).append('\u0001')
                    .append(traceBean.getQueueId()).append('\u0001')
                    .append(traceBean.getOffset()).append('\u0001')
                    .append(traceBean.getRetryTimes()).append('\u0001')
                    .append(ctx.getRegionId());

                String traceId = traceBean.getTraceId();
                String rpcId = traceBean.getRpcId();

                String newRpcId =
                    EagleEye.generateMulticastRpcId(rpcId, traceBean.getStoreHost().toString());

                int logType = ctx.isClusterTest() ? 1 : 0;
                subTraceLog.traceWithContext(
                    traceId,
                    newRpcId,
                    logType,
                    "METAQ",
                    "subBefore")
                    .logLine(sb.toString());
            }
        }
    }

    public static void traceAfterSubMessages(MetaQTraceContext ctx) {
        if (isTraceLogOn(ctx.getGroup())) {
            StringBuilder sb = new StringBuilder(256);
            for (MetaQTraceBean traceBean : ctx.getTraceBeans()) {
                sb.delete(0, sb.length());
                sb.append(ctx.getGroup()).append('\u0001')
                    .append(MixUtils.replaceNull(traceBean.getTopic())).append('\u0001')
                    .append(MixUtils.replaceNull(traceBean.getMsgId())).append('\u0001')
                    .append(MixUtils.replaceNull(ctx.getRequestId())).append('\u0001')
                    .append(traceBean.getClientHost()).append('\u0001')
                    .append(ctx.getCostTime()).append('\u0001')
                    .append(ctx.isSuccess()).append('\u0001')
                    .append(MixUtils.replaceNull(ctx.getStatus())).append('\u0001')
                    .append(ctx.getResultCode()).append('\u0001')
                    .append(MixUtils.replaceNull(ctx.getErrorMsg())).append('\u0001')
                    .append(printProps(traceBean.getProps())).append('\u0001')
                    .append(ctx.getRegionId());

                String traceId = traceBean.getTraceId();
                String rpcId = traceBean.getRpcId();

                String newRpcId =
                    EagleEye.generateMulticastRpcId(rpcId, traceBean.getStoreHost().toString());

                int logType = ctx.isClusterTest() ? 1 : 0;
                subTraceLog.traceWithContext(
                    traceId,
                    newRpcId,
                    logType,
                    "METAQ",
                    "subAfter")
                    .logLine(sb.toString());
            }
        }
    }

    private static String printProps(Map<String, String> props) {
        if (props == null || props.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder(256);
        boolean isFirst = true;
        for (String key : props.keySet()) {
            if (!isFirst)
                sb.append('\u0003');
            sb.append(key).append("=").append(props.get(key));
            isFirst = false;
        }

        return sb.toString();
    }
}
