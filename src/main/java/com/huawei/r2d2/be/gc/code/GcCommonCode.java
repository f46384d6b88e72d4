/*
 * Holds constants only: string markers found in G1, CMS and PS log lines, names used for parse
 * result files, and a shared timestamp formatter.
 */
package com.huawei.r2d2.be.gc.code;

import java.time.format.DateTimeFormatter;

/**
 * Introduction: GC日志解析常量
 */
public class GcCommonCode {
    private GcCommonCode() {
    }

    // G1 gc日志关键字
    public static final String YOUNG_GC_EIGHT_TAG = "(young)";
    public static final String INITIAL_MARK_EIGHT_TAG = "(initial-mark)";
    /**
     * These tags carry the opening bracket, unlike the parenthesised young and mixed tags.
     */
    public static final String CLEANUP_EIGHT_TAG = "[GC cleanup";
    public static final String REMARK_EIGHT_TAG = "[GC remark";
    public static final String MIXED_GC_EIGHT_TAG = "(mixed)";
    public static final String FULL_GC_EIGHT_TAG = "[Full GC";
    /**
     * A plain phase tag is a prefix of its -start and -end variants, so a contains check for it
     * also matches those lines. Test the longer tags first when they must be told apart.
     */
    public static final String CONCURRENT_ROOT_REGION_SCAN_EIGHT_TAG = "concurrent-root-region-scan";
    public static final String CONCURRENT_ROOT_REGION_SCAN_START_EIGHT_TAG = "concurrent-root-region-scan-start";
    public static final String CONCURRENT_ROOT_REGION_SCAN_END_EIGHT_TAG = "concurrent-root-region-scan-end";
    public static final String CONCURRENT_MARK_EIGHT_TAG = "concurrent-mark";
    public static final String CONCURRENT_MARK_START_EIGHT_TAG = "concurrent-mark-start";
    public static final String CONCURRENT_MARK_END_EIGHT_TAG = "concurrent-mark-end";
    /**
     * Also contains "concurrent-mark", the same prefix overlap as above.
     */
    public static final String CONCURRENT_MARK_ABORT_EIGHT_TAG = "concurrent-mark-abort";
    public static final String CONCURRENT_CLEANUP_TAG = "concurrent-cleanup";
    public static final String CONCURRENT_CLEANUP_END_TAG = "concurrent-cleanup-end";
    /**
     * These names carry no extension or directory, so any extension has to be added where they are
     * used.
     */
    public static final String SYS_METRICS_FILE_NAME = "sysMetrics";
    public static final String PAUSE_INTERVAL_FILE_NAME = "pauseInterval";
    public static final String GC_LOG_SUGGESTION = "suggestion";
    public static final String LINEARITY_FILE_NAME = "linearity";
    public static final String PHASE_STATISTIC_FILE_NAME = "phase_statistic";
    public static final String GC_DETAIL_FILE_NAME = "gcDetail";
    public static final String ZGC_DETAIL_FILE_NAME = "zgcDetail";
    public static final String GC_PAUSE_FILE_NAME = "gcPause";
    public static final String MEMORY_FILE_NAME = "memory";
    public static final String GC_CAUSE_FILE_NAME = "gcCause";
    public static final String GC_REMARK = "Remark";
    public static final String CLEAN_UP = "Cleanup";
    /**
     * Expects milliseconds as three digits and a zone offset in four-digit form, such as +0800.
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    public static final String GC_LOG_ROOT_FOLDER = "gcLog";
    // CMS gc日志关键字
    public static final String CMS_GC_EIGHT_TAG = ": [GC ";
    public static final String CMS_INIT_MARK_EIGHT_TAG = "(CMS Initial Mark)";
    public static final String CMS_FINAL_MARK_EIGHT_TAG = "(CMS Final Remark)";
    public static final String CMS_METASPACE_EIGHT_TAG = "[Metaspace:";
    /**
     * Marks a before-to-after size change, as in 1024K->512K.
     */
    public static final String CMS_MEMORY_COMMIT_EIGHT_TAG = "->";
    public static final String CMS_YOUNG_GC_DETAIL_EIGHT_TAG = "[ParNew";
    public static final String CMS_INIT_MARK_DETAIL_EIGHT_TAG = "CMS-initial-mark:";
    public static final String CMS_FINAL_MARK_DETAIL_EIGHT_TAG = "CMS-remark:";
    public static final String CMS_CONCURRENT_MARK_DETAIL_EIGHT_TAG = "[CMS-concurrent-mark:";
    public static final String CMS_CONCURRENT_PRECLEAN_DETAIL_EIGHT_TAG = "[CMS-concurrent-preclean:";
    public static final String CMS_CONCURRENT_ABORTABLE_PRECLEAN_DETAIL_EIGHT_TAG = "[CMS-concurrent-abortable-preclean:";
    public static final String CMS_CONCURRENT_SWEEP_DETAIL_EIGHT_TAG = "[CMS-concurrent-sweep:";
    public static final String CMS_CONCURRENT_RESET_DETAIL_EIGHT_TAG = "[CMS-concurrent-reset:";
    /**
     * Same text as FULL_GC_EIGHT_TAG and PS_FULL_GC_EIGHT_TAG, so this marker alone cannot tell
     * the collectors apart.
     */
    public static final String CMS_FULL_GC_EIGHT_TAG = "[Full GC";
    /**
     * Precedes the user, sys and real times of a collection record.
     */
    public static final String CMS_LINEARITY_EIGHT_TAG = "[Times:";
    // Ps gc日志关键字
    public static final String PS_GC_EIGHT_TAG = ": [GC ";
    public static final String PS_YOUNG_GC_DETAIL_EIGHT_TAG = "[PSYoungGen";
    public static final String PS_FULL_GC_EIGHT_TAG = "[Full GC";
    public static final String PS_MEMORY_COMMIT_EIGHT_TAG = "->";
    public static final String PS_METASPACE_EIGHT_TAG = "[Metaspace:";
    public static final String PS_LINEARITY_EIGHT_TAG = "[Times:";

}
