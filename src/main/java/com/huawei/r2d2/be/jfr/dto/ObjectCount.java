/*
 * Copies the start time in epoch milliseconds, total size and instance count from one JFR object
 * count event. The class name is parsed from the event's objectClass in the same way as for
 * allocation events.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.huawei.thor.guardian.util.SamplingMethodSignatureParse;

import jdk.jfr.consumer.RecordedEvent;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class ObjectCount extends BasicDto {
    private long startTime;
    private long totalSize;
    private long count;
    private String className;

    public ObjectCount(RecordedEvent event) {
        this.startTime = event.getStartTime().toEpochMilli();
        this.className = SamplingMethodSignatureParse.parseClassName(event.getClass("objectClass").getName());
        this.totalSize = event.getLong("totalSize");
        this.count = event.getLong("count");
    }
}
