/*
 * Keeps per-JVM locales for profiling and for sampling in two independent concurrent maps keyed by
 * jvm id; each entry stays until the matching remove call.
 */
package com.huawei.r2d2.be.server.util;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class LocaleUtil {
    /**
     * ConcurrentHashMap rejects null keys and values, so an add with a null jvmId or locale throws
     * NullPointerException; a later add for the same id replaces the locale.
     */
    private static ConcurrentHashMap<String, Locale> profilingLocaleMap = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, Locale> samplingLocaleMap = new ConcurrentHashMap<>();

    /**
     * add profilingLocale
     *
     * @param jvmId jvm id
     * @param locale locale
     */
    public static void addProfilingLocale(String jvmId, Locale locale) {
        profilingLocaleMap.put(jvmId, locale);
    }

    public static Locale getProfilingLocale(String jvmId) {
        // Returns null when nothing was added for this id or it was removed.
        return profilingLocaleMap.get(jvmId);
    }

    public static void removeProfilingLocale(String jvmId) {
        profilingLocaleMap.remove(jvmId);
    }

    /**
     * add samplingLocale
     *
     * @param jvmId jvm id
     * @param locale locale
     */
    public static void addSamplingLocale(String jvmId, Locale locale) {
        samplingLocaleMap.put(jvmId, locale);
    }

    public static Locale getSamplingLocale(String jvmId) {
        return samplingLocaleMap.get(jvmId);
    }

    public static void removeSamplingLocale(String jvmId) {
        samplingLocaleMap.remove(jvmId);
    }
}
