/*
 * Turns one jdk.MetaspaceSummary event into a chart row. The constructor reads the event start
 * time in epoch milliseconds and the used, committed and reserved sizes from the event's nested
 * "metaspace" object. It keeps the start time both as a field and as the first element of data.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.dto.PersistentHelper;

import java.util.ArrayList;
import java.util.List;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 对应 jdk.MetaspaceSummary, data 为一行图表数据: [startTime, used, committed, reserved]
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MetaspaceSummary extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = 3216870539172464523L;

    /**
     * 开始时间, epoch 毫秒
     */
    private long startTime;

    /**
     * [startTime, metaspace used, metaspace committed, metaspace reserved]
     */
    private List<Object> data;

    public MetaspaceSummary(RecordedEvent event) {
        startTime = event.getStartTime().toEpochMilli();
        RecordedObject metaspace = event.getValue("metaspace");
        // Element order is fixed by the insertion order below, and the chart depends on it.
        data = new ArrayList<>(4);
        data.add(startTime);
        data.add(metaspace.getLong("used"));
        data.add(metaspace.getLong("committed"));
        data.add(metaspace.getLong("reserved"));
    }
}
