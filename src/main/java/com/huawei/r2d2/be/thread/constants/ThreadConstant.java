package com.huawei.r2d2.be.thread.constants;

/**
 * ThreadConstant
 *
 */
public class ThreadConstant {
    /**
     * BUFFER_SIZE
     */
    public static final int BUFFER_SIZE = 8192;

    /**
     * 连续空行数量
     */
    public static final Integer MAX_BLANK_LINE_NUMBER = 100;

    /**
     * 给定的数值key 初始化
     */
    public static final Integer INIT_CAPACITY = 100;

    /**
     * 线程信息校验正则
     */
    public static final String THREAD_INFO_CHECK_PATTEN = "^\"[^\"]*\"[^=]*(=[^=]*)*[^=]*$";

    /**
     * 锁信息校验正则
     */
    public static final String MONITOR_INFO_CHECK_PATTEN = "-[^-<]*<[^->]*>.*";

    /**
     * 线程堆栈解析标识
     */
    public static final String STACK_CHECK_PATTEN = "JNI global refs";

    /**
     * 死锁判断标识
     */
    public static final String DEAD_LOCK_FLAG = "Found one Java-level deadlock";

     /**
     * 系统相关
     */
    public static final String NEW_LINE = System.lineSeparator();

    /**
     * 十六进制标识
     */
    public static final String HEXADECIMAL_FLAG = "0x";

     /**
     * 左括号
     */
    public static final String LEFT_PARENTHESIS = "[";

     /**
     * 右括号
     */
    public static final String RIGHT_PARENTHESIS = "]";

     /**
     * 左括号
     */
    public static final String LEFT_PARENTHESIS_1 = "<";

    /**
     * 空字符串
     */
    public static final String BLANK_STR = "";

     /**
     * 空格
     */
    public static final String WHITE_SPACE = " ";

     /**
     * 等号
     */
    public static final String EQUAL_SIGN = "=";

     /**
     * prio
     */
    public static final String PRIO = "prio";

     /**
     * os_prio
     */
    public static final String OS_PRIO = "os_prio";

         /**
     * cpu
     */
    public static final String CPU = "cpu";

    /**
     * elapsed
     */
    public static final String ELAPSED = "elapsed";

    /**
     * tid
     */
    public static final String TID = "tid";

    /**
     * nid
     */
    public static final String NID = "nid";

    /**
     * jdk 8
     */
    public static final String THREAD_JDK_8_FLAG = "Locked ownable";

    /**
     * 允许的字符
     */
    public static final String ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * no object reference available
     */
    public static final String MONITOR_INVALID_FLAG = "no object reference available";

    /**
     * runnable flag
     */
    public static final String RUNNABLE_FLAG = "runnable";

    /**
     * waiting flag
     */
    public static final String WAITING_FLAG = "waiting on condition";

    /**
     * 线程锁标识
     */
    public static final String MONITOR_FLAG_LOCKED = "locked";

    /**
     * 线程信息文件
     */
    public static final String THREAD_INFO_PARSE_FILE = "thread_info";

    /**
     * 锁信息文件
     */
    public static final String MONITOR_INFO_PARSE_FILE = "monitor_info";

    /**
     * 线程堆栈
     */
    public static final String STACK_INFO_PARSE_FILE = "stack_info";

    /**
     * 锁和线程关系
     */
    public static final String THREAD_MONITOR_INFO_FILE = "thread_monitor_info";

    /**
     * 建议
     */
    public static final String THREAD_MONITOR_SUGGESTION = "suggestion";

    /**
     * 线程死锁建议标题
     */
    public static final String THREAD_DEADLOCK_SUGGESTION_TITLE = "suggestion.title.thread.deadlock";

    /**
     * 线程死锁建议信息
     */
    public static final String THREAD_DEADLOCK_SUGGESTION = "suggestion.thread.deadlock";

    /**
     * threadDump目录名称
     */
    public static final String THREAD_DUMP_ROOT_FOLDER = "threadDump";

    /**
     * 线程类型
     */
    public static final String THREAD_TYPE_DAEMON_FLAG = "daemon";

    /**
     * 线程类型 守护线程
     */
    public static final String THREAD_TYPE_DAEMON = "Daemon";

    /**
     * 线程类型 任务队列
     */
    public static final String THREAD_TYPE_TASK = "Task";
}
