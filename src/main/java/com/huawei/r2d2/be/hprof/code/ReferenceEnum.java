package com.huawei.r2d2.be.hprof.code;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The java.lang.ref reference kinds whose referent links are kept apart: the class name as it
 * appears in a heap dump (slash form) and the index file holding the (reference, referent) index
 * pairs of that kind.
 */
@Getter
@AllArgsConstructor
public enum ReferenceEnum {
    /**
     * java.lang.ref.SoftReference
     */
    SOFT_REFERENCE("java/lang/ref/SoftReference", "softReference.index"),

    /**
     * java.lang.ref.WeakReference
     */
    WEAK_REFERENCE("java/lang/ref/WeakReference", "weakReference.index"),

    /**
     * java.lang.ref.PhantomReference
     */
    PHANTOM_REFERENCE("java/lang/ref/PhantomReference", "phantomReference.index");

    /**
     * 类名(斜杠形式)
     */
    private final String className;

    /**
     * 索引文件名
     */
    private final String fileName;
}
