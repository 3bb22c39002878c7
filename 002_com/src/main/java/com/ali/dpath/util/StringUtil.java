/*
 * True for null as well as for a zero-length string.
 */
package com.ali.dpath.util;

/** String checks. */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
