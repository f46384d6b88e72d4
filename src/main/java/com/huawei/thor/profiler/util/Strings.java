/*
 * Static null-or-empty checks and a whitespace remover with no state.
 */
package com.huawei.thor.profiler.util;

/**
 * String checks shared by the server, the guardian and the agent; depends on the JDK only.
 */
public final class Strings {
    private Strings() {
    }

    /**
     * Whether the value is null or the empty string.
     *
     * @param str the value
     * @return true for null or ""
     */
    public static boolean isEmpty(Object str) {
        // "".equals matches only a String of length zero, so any other object, even an empty
        // StringBuilder, gives false.
        return str == null || "".equals(str);
    }

    /**
     * Whether the string is null or has no characters.
     *
     * @param str the string
     * @return true for null or ""
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Whether the string has at least one character.
     *
     * @param str the string
     * @return false for null or ""
     */
    public static boolean isNotEmpty(String str) {
        return !isNullOrEmpty(str);
    }

    /**
     * Removes every whitespace character.
     *
     * @param str the string
     * @return the string without whitespace, null for null
     */
    public static String replaceWhitespace(String str) {
        // The regex \s covers only ASCII whitespace (space, tab, line breaks, vertical tab, form
        // feed), so "a b\tc" becomes "abc" but a non-breaking space stays.
        return str == null ? null : str.replaceAll("\\s", "");
    }
}
