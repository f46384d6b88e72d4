/*
 * Declares a set of per-category limits as annotation values on otherwise unused String fields,
 * and exposes one shared, lazily created instance. Each field carries a category key plus a
 * "times" range, a "records" range, or both. In every annotation shown the default equals its
 * minimum; for example, jdbc starts at 3 and may go up to 10. The fields themselves are never
 * assigned here, so the limits live only in the annotation values.
 */
package com.huawei.r2d2.be.server.dto;

import com.huawei.r2d2.be.server.dto.annotation.LimitationValid;

public class LimitationValidParam {
    /**
     * overView and poolView use the smallest times range in the class: 1 to 3, defaulting to 1.
     */
    @LimitationValid(limitationType = "over_view",defaultLimitationTimes = 1,limitationTimesMin = 1,limitationTimesMax = 3)
    private String overView;

    /**
     * thread and poolForm limit records only, from 50 up to 100, and set no times values.
     */
    @LimitationValid(limitationType = "thread",defaultLimitationRecords = 50,limitationRecordsMin = 50,limitationRecordsMax = 100)
    private String thread;

    @LimitationValid(limitationType = "jdbc",defaultLimitationTimes = 3,limitationTimesMin = 3,limitationTimesMax = 10)
    private String jdbc;

    @LimitationValid(limitationType ="pool_form" ,defaultLimitationRecords = 50,limitationRecordsMin = 50,limitationRecordsMax = 100)
    private String poolForm;

    @LimitationValid(limitationType ="pool_view" ,defaultLimitationTimes = 1,limitationTimesMin = 1,limitationTimesMax = 3)
    private String poolView;

    @LimitationValid(limitationType ="mongodb" ,defaultLimitationTimes = 3,limitationTimesMin = 3,limitationTimesMax = 10)
    private String mongodb;

    @LimitationValid(limitationType ="cassandra" ,defaultLimitationTimes = 3,limitationTimesMin = 3,limitationTimesMax = 10)
    private String cassandra;

    @LimitationValid(limitationType ="hbase" ,defaultLimitationTimes = 3,limitationTimesMin = 3,limitationTimesMax = 10)
    private String hbase;

    @LimitationValid(limitationType ="http" ,defaultLimitationTimes = 3,limitationTimesMin = 3,limitationTimesMax = 10)
    private String http;

    /**
     * fileIo, socketIo, bootTraces and gc set both pairs, so each has a times range and a records
     * range.
     */
    @LimitationValid(limitationType ="file_io" ,defaultLimitationTimes = 3,limitationTimesMin = 3,limitationTimesMax = 10,defaultLimitationRecords = 5000,limitationRecordsMin = 5000,limitationRecordsMax = 10000)
    private String fileIo;

    @LimitationValid(limitationType ="socket_io" ,defaultLimitationTimes = 3,limitationTimesMin = 3,limitationTimesMax = 10,defaultLimitationRecords = 5000,limitationRecordsMin = 5000,limitationRecordsMax = 10000)
    private String socketIo;

    @LimitationValid(limitationType ="boot_metrics" ,defaultLimitationTimes = 5,limitationTimesMin = 5,limitationTimesMax = 10)
    private String bootMetrics;

    @LimitationValid(limitationType ="boot_traces" ,defaultLimitationTimes = 5,limitationTimesMin = 5,limitationTimesMax = 10,defaultLimitationRecords = 3000,limitationRecordsMin = 3000,limitationRecordsMax = 5000)
    private String bootTraces;

    /**
     * gc has a far smaller records range (300 to 500) than file or socket I/O (5000 to 10000).
     */
    @LimitationValid(limitationType ="gc" ,defaultLimitationTimes = 3,limitationTimesMin = 3,limitationTimesMax = 10,defaultLimitationRecords = 300,limitationRecordsMin = 300,limitationRecordsMax = 500)
    private String gc;

    // Holder class: the singleton is created on first access to getInstance()
    static class InnerLimitationValidParam {
        /**
         * The JVM initializes this nested class only on first reference and does so thread-safely,
         * so no locking is needed.
         */
        private static LimitationValidParam limitationValidParam = new LimitationValidParam();
    }

    /**
     * Every call returns the same instance.
     */
    public static LimitationValidParam getInstance() {
        return InnerLimitationValidParam.limitationValidParam;
    }

}
