package com.taobao.eagleeye;

/** Stand-in for the EagleEye core's EagleEyeCoreUtils: building log lines. */
public class EagleEyeCoreUtils {

    public static void appendWithNullCheck(Object value, String defaultValue, StringBuilder builder) {
        builder.append(value == null ? defaultValue : value.toString());
    }

    public static void appendWithBlankCheck(String value, String defaultValue, StringBuilder builder) {
        builder.append(isNotBlank(value) ? value : defaultValue);
    }

    /** Appends the text with line breaks and the log separators replaced, so it stays one field. */
    public static void appendLog(String value, StringBuilder builder, char replacement) {
        if (value != null) {
            for (char c : value.toCharArray()) {
                builder.append(c == '\r' || c == '\n' || c == '\u0001' || c == '\u0002' || c == '\u0012' ? replacement : c);
            }
        }
    }

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
