/*
 * Base type for command parameters. Each subclass names its command type. toCmdOptions turns the
 * subclass's own fields into a space-separated key=value string, and parseOption pulls a single
 * value back out of an option string.
 */
package com.huawei.thor.guardian.cmd;

import com.huawei.thor.guardian.util.RegexUtil;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * base parameter class.
 *
 */
public abstract class CmdParameter {
    public abstract CmdType getType();

    /**
     * Null or empty options give an empty string without running the regex.
     */
    public static String parseOption(String options, String key) {
        if (options == null || options.isEmpty()) {
            return "";
        }

        // For options "name=rec-1,duration=30s" and key "name", the lazy prefix stops at "name=",
        // and target captures "rec-1" up to the comma. Capture ends at any character other than a
        // letter, digit, underscore or hyphen.
        final String pattern = "^.*?" + key + "=(?<target>[\\w\\-]+).*";
        return RegexUtil.group(pattern, "target", options, 100);
    }

    public String toCmdOptions() {
        StringBuilder builder = new StringBuilder();
        // getDeclaredFields returns only the concrete subclass's fields, not inherited ones.
        Field[] fieldArr = getClass().getDeclaredFields();

        for (Field field : fieldArr) {
            field.setAccessible(true);
            Object valueObj = null;
            try {
                valueObj = field.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // Null fields are left out entirely, so unset values never appear as "key=null".
            if (valueObj != null) {
                builder.append(field.getName().toLowerCase(Locale.ENGLISH));
                builder.append("=");
                builder.append(valueObj.toString());
                builder.append(" ");
            }
        }

        return builder.toString().trim();
    }
}
