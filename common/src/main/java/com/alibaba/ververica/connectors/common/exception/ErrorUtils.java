/*
 * Throws every connector error as an unchecked RuntimeException, so callers need no throws clause.
 */
package com.alibaba.ververica.connectors.common.exception;

/** Raises the errors of the connectors. */
public class ErrorUtils {

    public static void throwException(String message) {
        throw new RuntimeException(message);
    }

    public static void throwException(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }
}
