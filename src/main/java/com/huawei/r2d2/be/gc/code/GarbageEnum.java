/*
 * Lists five garbage collector kinds: G1, ZGC, generational ZGC, CMS and PS.
 */
package com.huawei.r2d2.be.gc.code;

/**
 * Introduction:判断是什么垃圾回收器
 *
 */
public enum GarbageEnum {
    G1, ZGC, GENERATIONAL_ZGC, CMS, PS
}
