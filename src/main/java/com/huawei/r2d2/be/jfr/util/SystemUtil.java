/*
 * Decides once, when the class loads, whether the os.name system property names Windows, and
 * exposes that flag with the platform file separator.
 */
package com.huawei.r2d2.be.jfr.util;

import java.io.File;
import java.util.Locale;

/**
 * System util .
 */
public class SystemUtil {
    public static final String FILE_SEPARATOR = File.separator;

    private static boolean isWindows = false;

    static {
        String systemName = System.getProperty("os.name");
        if (systemName != null) {
            // Lowercasing with Locale.ENGLISH keeps the match independent of the default locale; a
            // missing os.name leaves the flag false.
            isWindows = systemName.toLowerCase(Locale.ENGLISH).contains("windows");
        }
    }

    public static boolean isWindows() {
        return isWindows;
    }
}
