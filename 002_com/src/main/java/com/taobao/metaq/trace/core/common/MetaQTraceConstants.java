package com.taobao.metaq.trace.core.common;

/** Names that MetaQ traces share. */
public interface MetaQTraceConstants {

    /** The message properties that carry the trace of the call that sent a message. */
    String TRACE_ID = "eagleEyeTraceId";

    String RPC_ID = "eagleEyeRpcId";
}
