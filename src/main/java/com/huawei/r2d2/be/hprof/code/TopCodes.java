/*
 * Holds the tag values that open each top-level record in an HPROF heap dump. A parser compares
 * the tag it reads against these constants to decide how to handle the record body.
 */
package com.huawei.r2d2.be.hprof.code;

/**
 * The values follow the HPROF binary format. Heap data may come as one HPROF_HEAP_DUMP record, or
 * as a run of HPROF_HEAP_DUMP_SEGMENT records closed by HPROF_HEAP_DUMP_END.
 */
public final class TopCodes {

    /**
     * UTF8
     */
    public static final int HPROF_UTF8 = 0X01;

    /**
     * LoadClass
     */
    public static final int HPROF_LOAD_CLASS = 0X02;

    /**
     * UnloadClass
     */
    public static final int HPROF_UNLOAD_CLASS = 0X03;

    /**
     * Frame
     */
    public static final int HPROF_FRAME = 0X04;

    /**
     * Trace
     */
    public static final int HPROF_TRACE = 0X05;

    /**
     * Allo SITES
     */
    public static final int HPROF_ALLOC_SITES = 0X06;

    /**
     * 堆概括数据
     */
    public static final int HPROF_HEAP_SUMMARY = 0X07;

    /**
     * START Thread
     */
    public static final int HPROF_START_THREAD = 0X0A;

    /**
     * END Thread
     */
    public static final int HPROF_END_THREAD = 0X0B;

    /**
     * 第一次转储
     */
    public static final int HPROF_HEAP_DUMP = 0X0C;

    /**
     * CPU Samples
     */
    public static final int HPROF_CPU_SAMPLES = 0X0D;

    /**
     * Control Setting
     */
    public static final int HPROF_CONTROL_SETTINGS = 0X0E;

    /**
     * 转储分段
     */
    public static final int HPROF_HEAP_DUMP_SEGMENT = 0X1C;

    /**
     * 转储结束
     */
    public static final int HPROF_HEAP_DUMP_END = 0X2C;
}
