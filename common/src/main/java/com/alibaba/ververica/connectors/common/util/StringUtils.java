package com.alibaba.ververica.connectors.common.util;

/** String checks of the connectors. */
public class StringUtils {

    /** Whether every value is neither null nor empty. */
    public static boolean isNotEmpty(String... values) {
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Whether the value is null or empty. */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
