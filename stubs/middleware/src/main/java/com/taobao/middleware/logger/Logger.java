package com.taobao.middleware.logger;

/**
 * Stand-in for the middleware logger's Logger, on SLF4J: an error code, and a context, lead the
 * message. Where the lines go and at what level is SLF4J's binding's to say, so the appender,
 * level and additivity calls change nothing.
 */
public class Logger {

    private final org.slf4j.Logger logger;

    Logger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String code, String format, Object[] args) {
        logger.warn("[" + code + "] " + format, args);
    }

    public void error(String code, String message) {
        logger.error("[{}] {}", code, message);
    }

    public void error(String code, String message, Throwable t) {
        logger.error("[" + code + "] " + message, t);
    }

    public void error(String context, String code, String message, Throwable t) {
        logger.error("[" + context + "][" + code + "] " + message, t);
    }

    public void setLevel(Level level) {}

    public void setAdditivity(boolean additivity) {}

    public Object activateAppenderWithTimeAndSizeRolling(
            String productName, String file, String encoding, String size, String datePattern, int maxBackupIndex) {
        return null;
    }
}
