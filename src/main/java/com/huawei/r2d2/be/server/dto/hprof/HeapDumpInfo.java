package com.huawei.r2d2.be.server.dto.hprof;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One object shown in a heap dump view (dominator tree, path or shortest paths to the GC roots).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HeapDumpInfo {
    /**
     * 实例索引
     */
    private Integer id;

    /**
     * 显示名称
     */
    private String className;

    /**
     * 实例地址
     */
    private Long address;

    /**
     * Whether the object is a GC root
     */
    private boolean isGcRoot;

    /**
     * Whether the object is a java.lang.Class instance
     */
    private boolean isClass;

    /**
     * Whether the node has children to expand
     */
    private boolean isExpand;
}
