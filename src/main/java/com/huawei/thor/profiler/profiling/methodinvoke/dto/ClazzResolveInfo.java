/*
 * Holds what is known about one loaded class: its loader, links to its superclass, subclasses and
 * interfaces, and parallel per-method arrays indexed by method position. Those arrays cover name,
 * descriptor, entry mark, access, scan status and depth, alongside flags for analysis and
 * transformation.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * ClazzResolveInfo
 * 类解析实体
 */
@Getter
@Setter
public class ClazzResolveInfo {
    private Class<?> clazz;
    private ClassLoader classLoader;
    private List<ClazzResolveInfo> subClasses;
    private ClazzResolveInfo superClass;
    private List<ClazzResolveInfo> interfaceClasses;
    private String className;
    private String [] methods;
    private String [] methodSigns;
    private boolean [] enterMethodMarks;
    private Integer [] methodAccessArr;
    private int [] methodScanStatus;
    private int [] methodDepths;
    private boolean hasAnalysis;
    private boolean canAnalysis;
    private boolean shouldTransform;

    @Override
    public int hashCode() {
        // The hash comes from className while equality is identity, so className must be set
        // before the object goes into a hash set or map.
        return className.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public String toString() {
        return className;
    }
}
