package com.huawei.r2d2.be.hprof.code;

import java.io.File;

/**
 * Index file names and slot positions inside those files. CLASS_DUMP and HPROF_INFO slots share
 * the numbers 0 and 1, but each set indexes a different file. The histogram slots 0 to 2 are read
 * from histogram.index.
 */
public final class IndexFileCodes {
    /**
     * DUMP 文件目录
     */
    public static final String DOMINATE_DIR = "dominate.index";
    /**
     * Class Dump 文件路径
     */
    public static final String CLASS_DUMP_FILE_NAME = "classDump.index";

    /**
     * Root Dump 文件路径
     */
    public static final String ROOT_DUMP_FILE_NAME = "rootDump.index";

    /**
     * 实例信息
     */
    public static final String INST_ID_POSITION_DIR = "instIdPosition";

    /**
     * Retained对象信息
     */
    public static final String INST_RETAINED_FILE_NAME = "instRetained.index";

    /**
     * Inst对象引用信息
     */
    public static final String INST_REF_FILE_NAME = "instRef.index";

    /**
     * Instance对象信息
     */
    public static final String INST_CLASS_FILE_NAME = "instClass.index";
    /**
     * 浅堆信息
     */
    public static final String INST_SHALLOW_FILE_NAME = "instShallow.index";
    /**
     * 深堆信息
     */
    public static final String INST_REACHABLE_FILE_NAME = "instReachable.index";

    /**
     * class在ClassDump文件位置序号
     */
    public static final int CLASS_DUMP_CLASS_SEQ = 0;
    /**
     * ALL HEAP SIZE在ClassDump文件位置序号
     */
    public static final int CLASS_DUMP_ALL_HEAP_SIZE_SEQ = 1;
    /**
     * read文件相关参数在ClassDump文件位置序号
     */
    public static final int CLASS_DUMP_READ_PARAM_SEQ = 2;


    /**
     * HPROF ID SIZE 在HPROF文件位置序号
     */
    public static final int HPROF_INFO_ID_SEQ = 0;

    /**
     * HPROF FILE HEADER 总的跳跃长度 在HPROF文件位置序号
     */
    public static final int HPROF_INFO_SKIP_LENGTH_SEQ = 1;

    /**
     * 饼状分析索引文件
     */
    public static final String HISTOGRAM_INDEX = "histogram.index";

    /**
     * num of instance histogram index
     */
    public static final int NUM_OF_INSTANCE_HISTOGRAM_INDEX = 0;

    /**
     * shallow histogram index
     */
    public static final int SHALLOW_HISTOGRAM_INDEX = 1;

    /**
     * retained histogram index
     */
    public static final int RETAINED_HISTOGRAM_INDEX = 2;

    /**
     * Joins with the platform separator and does no checks. ("out", CLASS_DUMP_FILE_NAME) gives
     * "out/classDump.index" on Unix, a trailing separator on dirPath doubles it, and a null
     * dirPath becomes "null".
     */
    public static String getFilePath(String dirPath, String fileName) {
        return dirPath + File.separator + fileName;
    }
}
