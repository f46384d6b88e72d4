/*
 * Shared by the numastat parsers. Math.round rounds halves up, so 0.5 gives 1, and empty or
 * non-numeric text gives 0.
 */
package com.huawei.thor.guardian.numa;

/**
 * number reading shared by the numastat parsers.
 */
final class NumaParseUtil {
    private NumaParseUtil() {
    }

    /**
     * Reads a column such as "123" or "123.45" as whole megabytes; anything else gives 0.
     */
    static int toInt(String column) {
        try {
            return (int) Math.round(Double.parseDouble(column));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
