package com.taobao.eagleeye;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the EagleEye tracing core (the maker's tracing system, which can't be had here): a
 * thread's trace context (trace id, rpc id and user data), the business and RPC log switches,
 * sampling (an interval x in [2, 9999] keeps one trace in x, any other value keeps all), business
 * log lines (time|appId|logKey|content, in biz-eagleeye.log) and trace loggers ({@link
 * TraceLogger}), with files under the system property eagleeye.log.dir (default: the temporary
 * directory's eagleeye-logs). Its own log goes to SLF4J. Loading it hands the context over to JVM
 * patches, through EagleEyeJVMPatchImpl when that is on the class path.
 */
public final class EagleEye {

    private static final Logger LOG = LoggerFactory.getLogger(EagleEye.class);

    public static final String CLASS_LOCATION = String.valueOf(
            EagleEye.class.getProtectionDomain().getCodeSource() == null
                    ? null : EagleEye.class.getProtectionDomain().getCodeSource().getLocation());

    private static final ThreadLocal<RpcContext> CONTEXT = new ThreadLocal<>();
    private static final Map<String, TraceLogger> TRACE_LOGGERS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> BUSINESS_LOGS = new ConcurrentHashMap<>();
    private static volatile boolean bizOff;
    private static volatile boolean rpcOff;
    private static volatile int samplingInterval = 1;

    static {
        try {
            Class.forName("com.taobao.eagleeye.EagleEyeJVMPatchImpl").getMethod("setupInstance").invoke(null);
        } catch (ReflectiveOperationException e) {
            LOG.info("No JVM patch implementation to set up: {}", e.toString());
        }
    }

    private EagleEye() {}

    /** The trace context of a thread. */
    static final class RpcContext {
        final String traceId;
        final String rpcId;
        final Map<String, String> userData = new HashMap<>();

        RpcContext(String traceId, String rpcId) {
            this.traceId = traceId;
            this.rpcId = rpcId;
        }
    }

    public static Object currentRpcContext() {
        return CONTEXT.get();
    }

    public static void setRpcContext(Object context) {
        if (context == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set((RpcContext) context);
        }
    }

    public static void clearRpcContext() {
        CONTEXT.remove();
    }

    /** Starts a trace on the thread. */
    public static void startTrace(String traceId) {
        CONTEXT.set(new RpcContext(traceId, "0"));
    }

    public static String getTraceId() {
        RpcContext context = CONTEXT.get();
        return context == null ? null : context.traceId;
    }

    public static String getRpcId() {
        RpcContext context = CONTEXT.get();
        return context == null ? null : context.rpcId;
    }

    public static String getUserData(String key) {
        RpcContext context = CONTEXT.get();
        return context == null ? null : context.userData.get(key);
    }

    /** Sets user data of the thread's trace, starting a trace when there is none. */
    public static void putUserData(String key, String value) {
        if (CONTEXT.get() == null) {
            startTrace(Long.toHexString(System.nanoTime()));
        }
        CONTEXT.get().userData.put(key, value);
    }

    public static boolean isBizOff() {
        return bizOff;
    }

    public static void turnBizOff() {
        bizOff = true;
    }

    public static void turnBizOn() {
        bizOff = false;
    }

    public static boolean isRpcOff() {
        return rpcOff;
    }

    public static void turnRpcOff() {
        rpcOff = true;
    }

    public static void turnRpcOn() {
        rpcOff = false;
    }

    public static int getSamplingInterval() {
        return samplingInterval;
    }

    public static void setSamplingInterval(int interval) {
        samplingInterval = interval >= 2 && interval <= 9999 ? interval : 1;
    }

    static boolean isSampled(String traceId) {
        return samplingInterval == 1 || traceId == null || Math.floorMod(traceId.hashCode(), samplingInterval) == 0;
    }

    /** The business log keys and trace loggers written to, one per line. */
    public static String exportIndexes() {
        TreeSet<String> indexes = new TreeSet<>(BUSINESS_LOGS.keySet());
        TRACE_LOGGERS.keySet().forEach(name -> indexes.add("trace:" + name));
        return String.join("\n", indexes);
    }

    public static void businessTag(String appId, String logKey, String content) {
        if (bizOff) {
            return;
        }
        BUSINESS_LOGS.put("biz:" + appId + ":" + logKey, Boolean.TRUE);
        String line = System.currentTimeMillis() + "|" + appId + "|" + logKey + "|" + content + "\n";
        File file = new File(logDir(), "biz-eagleeye.log");
        synchronized (EagleEye.class) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                selfLog("Writing business log " + file + " failed", e);
            }
        }
    }

    public static void selfLog(String message) {
        LOG.info(message);
    }

    public static void selfLog(String message, Throwable t) {
        LOG.warn(message, t);
    }

    public static TraceLogger.Builder traceLoggerBuilder(String name) {
        return new TraceLogger.Builder(name);
    }

    static TraceLogger traceLogger(String name, Supplier<TraceLogger> create) {
        return TRACE_LOGGERS.computeIfAbsent(name, n -> create.get());
    }

    /** The rpc id of a call that one call makes to many, told apart by the key. */
    public static String generateMulticastRpcId(String rpcId, String key) {
        return rpcId + "." + (key.hashCode() & 0x7fff);
    }

    static File logDir() {
        return new File(System.getProperty("eagleeye.log.dir",
                new File(System.getProperty("java.io.tmpdir"), "eagleeye-logs").getPath()));
    }
}
