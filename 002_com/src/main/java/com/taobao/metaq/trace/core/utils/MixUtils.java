package com.taobao.metaq.trace.core.utils;

import com.alibaba.rocketmq.common.MixAll;

import java.util.Properties;

/** Text helpers of the trace logs. */
public class MixUtils {

    /** The "key=value" lines of the text as properties. */
    public static Properties string2Properties(String text) {
        return MixAll.string2Properties(text);
    }

    public static String replaceNull(String value) {
        return value == null ? "" : value;
    }
}
