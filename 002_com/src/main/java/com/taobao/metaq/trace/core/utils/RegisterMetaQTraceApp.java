package com.taobao.metaq.trace.core.utils;

/**
 * The registration of this application with a trace service. Nothing registers here (the trace
 * logs are local files), so cancelling has nothing to undo.
 */
public class RegisterMetaQTraceApp {

    public static void cancel() {}
}
