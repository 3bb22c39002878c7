package com.taobao.common.fulllinkstresstesting;

/** What a stress test environment may leave unstarted. */
public enum SplitType {
    METAQ,
    DTS,
    JINGWEI
}
