/*
 * Null-or-whitespace test: trim() then empty check, so "  " counts as blank.
 */
package com.ali.unit.rule.util;

/** String checks. */
public class StringUtils {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
