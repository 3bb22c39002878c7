package com.taobao.eagleeye;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the EagleEye core's TraceLogger: writes trace lines (trace id, time, rpc id, log
 * type, service type, method, then the line, joined by the entry delimiter) to its file under
 * EagleEye's log directory, rolling it over at its size into up to its number of backups. Lines of
 * traces that sampling leaves out, or written while RPC logging is off, are dropped.
 */
public class TraceLogger {

    private final File file;
    private final char delimiter;
    private final long maxFileSize;
    private final int maxBackupIndex;

    TraceLogger(File file, char delimiter, long maxFileSize, int maxBackupIndex) {
        this.file = file;
        this.delimiter = delimiter;
        this.maxFileSize = maxFileSize;
        this.maxBackupIndex = maxBackupIndex;
    }

    public TraceEntry traceWithContext(String traceId, String rpcId, int logType, String serviceType, String method) {
        return new TraceEntry(traceId, rpcId, logType, serviceType, method);
    }

    private synchronized void write(String line) {
        try {
            file.getParentFile().mkdirs();
            if (file.length() >= maxFileSize) {
                for (int i = maxBackupIndex; i > 0; i--) {
                    File from = i == 1 ? file : new File(file.getPath() + "." + (i - 1));
                    File to = new File(file.getPath() + "." + i);
                    if (from.exists()) {
                        to.delete();
                        from.renameTo(to);
                    }
                }
            }
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            EagleEye.selfLog("Writing trace log " + file + " failed", e);
        }
    }

    /** A trace line's context, see {@link #logLine}. */
    public class TraceEntry {

        private final String traceId;
        private final String rpcId;
        private final int logType;
        private final String serviceType;
        private final String method;

        TraceEntry(String traceId, String rpcId, int logType, String serviceType, String method) {
            this.traceId = traceId;
            this.rpcId = rpcId;
            this.logType = logType;
            this.serviceType = serviceType;
            this.method = method;
        }

        public void logLine(String line) {
            if (EagleEye.isRpcOff() || !EagleEye.isSampled(traceId)) {
                return;
            }
            write(String.join(String.valueOf(delimiter), String.valueOf(traceId),
                    String.valueOf(System.currentTimeMillis()), String.valueOf(rpcId), String.valueOf(logType),
                    serviceType, method, line));
        }
    }

    /** Builds the trace logger of a name; there is one per name. */
    public static class Builder {

        private final String name;
        private char delimiter = '|';
        private String baseLogFilePath;
        private long maxFileSize = 200L << 20;
        private int maxBackupIndex = 5;

        Builder(String name) {
            this.name = name;
            this.baseLogFilePath = name + ".log";
        }

        public Builder entryDelimiter(char delimiter) {
            this.delimiter = delimiter;
            return this;
        }

        public Builder baseLogFilePath(String path) {
            this.baseLogFilePath = path;
            return this;
        }

        public Builder maxFileSizeMB(int megabytes) {
            this.maxFileSize = (long) megabytes << 20;
            return this;
        }

        public Builder maxBackupIndex(int maxBackupIndex) {
            this.maxBackupIndex = maxBackupIndex;
            return this;
        }

        public TraceLogger buildSingleton() {
            return EagleEye.traceLogger(name, () ->
                    new TraceLogger(new File(EagleEye.logDir(), baseLogFilePath), delimiter, maxFileSize, maxBackupIndex));
        }
    }
}
