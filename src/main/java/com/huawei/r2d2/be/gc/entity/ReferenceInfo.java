package com.huawei.r2d2.be.gc.entity;

import com.huawei.r2d2.be.gc.entity.base.GcReferenceBase;

import lombok.Data;

/**
 * GC log Soft/Weak/Final/Phantom/JNI reference information.
 */
@Data
public class ReferenceInfo {
    /**
     * Soft Reference
     */
    private GcReferenceBase softReference;

    /**
     * Weak Reference
     */
    private GcReferenceBase weakReference;

    /**
     * Final Reference
     */
    private GcReferenceBase finalReference;

    /**
     * Phantom Reference
     */
    private GcReferenceBase phantomReference;

    /**
     * Weak JNI References
     */
    private GcReferenceBase weakJNIReference;
}
