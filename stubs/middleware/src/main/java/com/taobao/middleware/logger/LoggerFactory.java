package com.taobao.middleware.logger;

/** Stand-in for the middleware logger's LoggerFactory: loggers on SLF4J. */
public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }

    public static Logger getLogger(String name) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(name));
    }
}
