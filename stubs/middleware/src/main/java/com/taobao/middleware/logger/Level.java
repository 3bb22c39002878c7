package com.taobao.middleware.logger;

/** Stand-in for the middleware logger's Level. */
public enum Level {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    OFF
}
