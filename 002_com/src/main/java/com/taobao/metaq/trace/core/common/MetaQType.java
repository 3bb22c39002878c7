package com.taobao.metaq.trace.core.common;

/** The kind of messaging a trace line is about. */
public enum MetaQType {
    METAQ
}
