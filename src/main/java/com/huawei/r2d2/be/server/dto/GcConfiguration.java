/*
 * Groups the DTOs of one recording's GC configuration events, one field per event type. Lombok
 * generates accessors, and equality also compares the BasicDto fields. A field stays null when its
 * event isn't set.
 */
package com.huawei.r2d2.be.server.dto;

import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.dto.GcBasicConfiguration;
import com.huawei.r2d2.be.jfr.dto.GcHeapConfiguration;
import com.huawei.r2d2.be.jfr.dto.GcSurvivorConfiguration;
import com.huawei.r2d2.be.jfr.dto.GcTlabConfiguration;
import com.huawei.r2d2.be.jfr.dto.GcYoungConfiguration;
import com.huawei.r2d2.be.jfr.dto.PersistentHelper;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 一次录制的GC配置, 由 jdk.GCConfiguration, jdk.GCHeapConfiguration, jdk.YoungGenerationConfiguration,
 * jdk.GCTLABConfiguration, jdk.GCSurvivorConfiguration 事件组成
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GcConfiguration extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = -1585436961240751877L;

    /**
     * Holds the jdk.GCConfiguration event.
     */
    private GcBasicConfiguration basicConfig;

    private GcHeapConfiguration heapConfig;

    /**
     * Holds the jdk.YoungGenerationConfiguration event.
     */
    private GcYoungConfiguration youngGenConfig;

    private GcTlabConfiguration tlabConfig;

    private GcSurvivorConfiguration survivorConfig;
}
