package com.huawei.r2d2.be.thread.util;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.regex.Pattern;

import liquibase.util.StringUtil;

/**
 * thread parsing tool
 */
public class ThreadParseUtils {

    /**
     * Parse the configuration parameter array into a mapping table
     *
     * @param threads Each piece of data needs to meet the pattern :key=value
     * @return Hashmap of running status string information in threads
     */
    public static HashMap<String, String> parseArray2Map(String[] threads) {
        HashMap<String, String> map = new HashMap<>();
        for (String s : threads) {
            // Entries without '=' are skipped. A later entry with the same key overwrites an
            // earlier one.
            if (s.contains("=")) {
                // Only the text between the first and second '=' becomes the value, so "k=a=b"
                // maps k to "a".
                String[] info = s.split("=", -1);
                map.put(info[0], info[1]);
            }
        }
        return map;
    }

    /**
     * Generate random strings
     *
     * @param keyLength String length
     * @return string
     */
    public static String generate(int keyLength) {
        StringBuilder build = new StringBuilder();
        SecureRandom secureRandom = new SecureRandom();
        // Each character is drawn uniformly from 62 symbols. A keyLength of zero or less yields
        // "".
        for (int i = 0; i < keyLength; i++) {
            build.append(
                    "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(
                            secureRandom.nextInt("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".length())));
        }
        return build.toString();
    }

    /**
     * Verify that the log line is in the correct format
     *
     * @param monitorLine Log file line
     * @param pattern     Regular expressions
     * @return Whether the format is consistent with the regular expression
     */
    public static boolean checkFormat(String monitorLine, String pattern) {
        // The pattern is compiled on every call, and the whole line must match, not just part of
        // it.
        Pattern compiled = Pattern.compile(pattern);
        return compiled.matcher(monitorLine).matches();
    }

    /**
     * Search within the string based on the given parameter values, starting at the first value and ending at the second value
     *
     * @param s     Retrieve content
     * @param begin Start position
     * @param end   ending symbol
     * @return Search the matching content between the starting symbol and the ending symbol
     */
    public static String getSubString(String s, char begin, char end) {
        int start = s.indexOf(begin);
        int stop;
        // When both delimiters are the same character, the search for the closing one starts after
        // the opening one, so "'abc'" yields "abc".
        if (begin == end) {
            stop = s.substring(start + 1).indexOf(end) + start + 1;
        } else {
            stop = s.indexOf(end);
        }
        // An empty range returns "", so "()" gives "".
        if (stop > start + 1) {
            return s.substring(start + 1, stop);
        }
        return "";
    }

    /**
     * Convert hexadecimal to decimal string
     *
     * @param hex hexadecimal
     * @return decimal string
     */
    public static String parseHexToString(String hex) {
        if (StringUtil.isEmpty(hex)) {
            return "";
        }
        // Only a lowercase "0x" prefix is stripped. For example, "0x1f" gives "31". Values above
        // Long.MAX_VALUE throw NumberFormatException.
        String text = hex.startsWith("0x") ? hex.substring(2) : hex;
        Long decimal = Long.parseLong(text, 16);
        return String.valueOf(decimal);
    }

}
