/*
 * Collects the GarbageCollection DTO and its pause phase DTOs for one GC id. Phases are appended
 * to a list that starts empty.
 */
package com.huawei.r2d2.be.server.dto;

import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.dto.GarbageCollection;
import com.huawei.r2d2.be.jfr.dto.GcPhase;
import com.huawei.r2d2.be.jfr.dto.PersistentHelper;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 一次GC的统计数据: jdk.GarbageCollection 事件及其各级暂停阶段
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GcStatistic extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = 6021418318560738493L;

    private int gcId;

    private GarbageCollection gcStatistic;

    /**
     * jdk.GCPhasePauseLevel1..4 事件, 发送前按级别排序
     */
    private List<GcPhase> phases = new ArrayList<>();

    /**
     * The only constructor, so every instance is created with its GC id.
     */
    public GcStatistic(int gcId) {
        this.gcId = gcId;
    }
}
