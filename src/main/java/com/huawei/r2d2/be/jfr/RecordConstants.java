/*
 * Names of the marker files and folder used when storing parsed JFR recordings.
 */
package com.huawei.r2d2.be.jfr;

public class RecordConstants {
    /**
     * 解析过程中的记录文件锁定标志文件.
     */
    public static final String LOCKED_FILE = "LOCKING";

    /**
     * 记录解析完成的标志文件.
     */
    public static final String FINISHED_FILE = "FINISHED_1.6";

    /**
     * jfr解析存储出来文件所在的文件夹名.
     */
    public static final String JFR_DIR = "jfr";

    public final static String TRANSLATES_FILE = "_translates";
}
