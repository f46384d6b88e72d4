/*
 * Turns VM.flags output or a jvm_args line into Properties by splitting it on whitespace and
 * classifying each dash-led token. -XX: options become boolean or valued flags, -D options become
 * properties, the size options split their value off the name, and anything else is stored as
 * name=value or as a name with an empty value.
 */
package com.huawei.thor.guardian.cmd;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * parse VM.flags output or a jvm_args line into properties: "-XX:+UseG1GC" gives UseG1GC=true,
 * "-XX:-UseG1GC" gives false, "-XX:MaxTenuringThreshold=15" gives MaxTenuringThreshold=15,
 * "-Xmx2g" gives Xmx=2g and "-Dkey=value" gives key=value.
 *
 */
public class CmdVmFlagsResult implements CmdResultParser<Properties> {
    /**
     * Matches Xmx2g as key Xmx and value 2g; a bare Xmx has no value character, fails the match
     * and ends up as Xmx with an empty value.
     */
    private static final Pattern SIZE_OPTION = Pattern.compile("^(?<key>X(mx|ms|mn|ss))(?<value>.+)$");

    @Override
    public Properties parse(String result) {
        Properties properties = new Properties();
        if (result == null) {
            return properties;
        }
        for (String token : result.trim().split("\\s+")) {
            // Tokens without a leading dash are ignored.
            if (!token.startsWith("-")) {
                continue;
            }
            String option = token.substring(1);
            if (option.startsWith("XX:")) {
                String flag = option.substring("XX:".length());
                if (flag.startsWith("+")) {
                    properties.setProperty(flag.substring(1), "true");
                } else if (flag.startsWith("-")) {
                    properties.setProperty(flag.substring(1), "false");
                } else {
                    put(properties, flag);
                }
                continue;
            }
            if (option.startsWith("D")) {
                put(properties, option.substring(1));
                continue;
            }
            // Other options are tried as sizes first, so -Xss512k gives Xss=512k, while -Xint
            // falls through to put and gives Xint with an empty value.
            Matcher size = SIZE_OPTION.matcher(option);
            if (size.matches()) {
                properties.setProperty(size.group("key"), size.group("value"));
            } else {
                put(properties, option);
            }
        }
        return properties;
    }

    /**
     * Splits at the first '=', so x=a=b stores x as a=b; text without '=' or starting with '=' is
     * stored whole with an empty value, and empty text is dropped.
     */
    private static void put(Properties properties, String keyValue) {
        int index = keyValue.indexOf('=');
        if (index > 0) {
            properties.setProperty(keyValue.substring(0, index), keyValue.substring(index + 1));
        } else if (!keyValue.isEmpty()) {
            properties.setProperty(keyValue, "");
        }
    }
}
