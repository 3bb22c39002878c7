/*
 * A single logger named "DPath", created when the class loads and returned by every call.
 */
package com.ali.dpath.util;

import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

/** The logger of DPath. */
public class DPathLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger("DPath");

    public static Logger logger() {
        return LOGGER;
    }
}
