/*
 * Ends the JVM with exit status 1, or with a status the caller supplies.
 */
package com.huawei.thor.profiler.util;

public class SystemUtil {

    public static void endProcess() {
        System.exit(1);
    }

    public static void endProcess(int flag) {
        System.exit(flag);
    }

}
