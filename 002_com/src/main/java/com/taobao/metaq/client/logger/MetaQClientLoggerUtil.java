/*
 * Hands every caller the same SLF4J logger, named "MetaQClient", created once when the class
 * loads.
 */
package com.taobao.metaq.client.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The logger of the MetaQ client. */
public class MetaQClientLoggerUtil {

    private static final Logger CLIENT_LOGGER = LoggerFactory.getLogger("MetaQClient");

    public static Logger getClientLogger() {
        return CLIENT_LOGGER;
    }
}
