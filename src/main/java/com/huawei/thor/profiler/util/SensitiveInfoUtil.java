/*
 * Overwrites the internal array of a String through reflection, so that the array holds only zeros
 * afterwards. It handles both layouts of String's value field, char[] and byte[]. Any failure is
 * only logged, including the RuntimeException thrown when the field cannot be made accessible, so
 * callers cannot tell whether the wipe took place.
 */
package com.huawei.thor.profiler.util;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.logging.Logger;

public class SensitiveInfoUtil {

    private static final Logger log = Logger.getLogger(SensitiveInfoUtil.class.getName());

    static {
        LogUtil.resetLogger(log, SensitiveInfoUtil.class);
    }

    public static void cleanSensitiveInfo(String sensitiveInfo) {
        if (sensitiveInfo == null) {
            return;
        }
        try {
            Field valueFieldOfString = String.class.getDeclaredField("value");
            valueFieldOfString.setAccessible(true);
            Object obj = valueFieldOfString.get(sensitiveInfo);
            if (obj instanceof char[]) {
                final char[] value = (char[]) obj;
                Arrays.fill(value, '\000');
            } else if (obj instanceof byte[]) {
                final byte[] value = (byte[]) obj;
                Arrays.fill(value, (byte) 0);
            } else {
                log.warning("fail to clean sensitive info");
            }
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
            log.warning("fail to clean sensitive info" + e);
        }
    }
}
