/*
 * Creates INFO-level loggers that write only to their own rolling file, logName + ".log" in GBK,
 * because additivity is turned off. initLog names the logger by class; initLogMaxNum names it by
 * string and uses a 100MB size with a count of 10 instead of 50MB and 30.
 */
package com.ali.unit.rule.util;

import com.taobao.middleware.logger.Level;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

public class LogStaticUtil {
    public static Logger initLog(Class<?> clazz, String logName){
        Logger logger = LoggerFactory.getLogger(clazz);
        setLogger(logger, logName);
        return logger;
    }

    public static Logger initLogMaxNum(String className, String logName){
        Logger logger = LoggerFactory.getLogger(className);
        logger.setLevel(Level.INFO);
        logger.activateAppenderWithTimeAndSizeRolling("router", logName + ".log", "GBK", "100MB", "yyyy-MM-dd", 10);
        logger.setAdditivity(false);
        return logger;
    }

    private static void setLogger(Logger logger, String logName){
        logger.setLevel(Level.INFO);
        logger.activateAppenderWithTimeAndSizeRolling("router", logName + ".log", "GBK", "50MB", "yyyy-MM-dd", 30);
        logger.setAdditivity(false);
    }
}
