package com.huawei.r2d2.be.hprof.code;

/**
 * Sub-record tags inside an HPROF heap dump record. Root tags run 0x01 to 0x08, but unknown roots
 * use 0xFF, so a range check on root tags misses them. 0x20 to 0x23 tag object records. Compare
 * against the unsigned tag (b & 0xFF), because a signed byte 0xFF reads as -1.
 */
public final class DumpSubCodes {

    /**
     * GC Root 未知
     */
    public static final int HPROF_GC_ROOT_UNKNOWN = 0xFF;

    /**
     * GC Root JNI的全局引用,如在nativie code静态分配的对象
     */
    public static final int HPROF_GC_ROOT_JNI_GLOBAL = 0x01;

    /**
     * GC Root JNI的局部引用,如在JNI方法调用期创建的对象(即local ref,参数),或线程挂在JVM导致无法回收的对象
     */
    public static final int HPROF_GC_ROOT_JNI_LOCAL = 0x02;

    /**
     * GC Root java方法了调用期间创建的对象(栈中本地变量)
     */
    public static final int HPROF_GC_ROOT_JAVA_FRAME = 0x03;

    /**
     * GC Root Native stack引用的对象(栈中本地变量),该项类似于3,4只在下列2种情况出现:主线程本地变量,通过JNI AttachCurrentThead连接的线程(如用于监控不和线程相干
     * 的VM的运行时的系统线程--后台\反射\profiler).
     * JNI
     * 通过AttachCurrentThead可以将本地线程附加到(attch)到DEFAULT线程组一个JVM已经存在的系统类加载器(System
     * ClassLoader)也可以不存在(如果没有存在则创建他)
     */
    public static final int HPROF_GC_ROOT_NATIVE_STACK = 0x04;

    /**
     * GC Root 被系统类加载器(System Class Loader)加载的类,该项为VM不能回收的所有静态
     * 引用,包括服务类加载器,当前类(该项包含了基本类型的TYP_CLASS如java.lang.Class和局部变量表中的TYP_CLASS该项引用包括
     * 少数由JVM加载的临时类,因此由于该项指向的很多引用已经不存在.一经被JVM加载
     * 相关引用将确保系统类(如java.langObject)不被回收,
     * 这几个类称作为gc trace的固定基础根
     */
    public static final int HPROF_GC_ROOT_STICKY_CLASS = 0x05;

    /**
     * GC Root 调用wait()或者wait(long)方法的线程对象
     */
    public static final int HPROF_GC_ROOT_THREAD_BLOCK = 0x06;

    /**
     * GC Root 本地栈里含有同步对象的引用(synchronized objects)
     */
    public static final int HPROF_GC_ROOT_MONITOR_USED = 0x07;

    /**
     * GC Root Thread对象
     */
    public static final int HPROF_GC_ROOT_THREAD_OBJ = 0x08;

    /**
     * GC Class Dump
     */
    public static final int HPROF_GC_CLASS_DUMP = 0x20;

    /**
     * GC Instance Dump
     */
    public static final int HPROF_GC_INSTANCE_DUMP = 0x21;

    /**
     * GC Object Array Dump
     */
    public static final int HPROF_GC_OBJ_ARRAY_DUMP = 0x22;

    /**
     * GC Primitive Array Dump
     */
    public static final int HPROF_GC_PRIM_ARRAY_DUMP = 0x23;
}
