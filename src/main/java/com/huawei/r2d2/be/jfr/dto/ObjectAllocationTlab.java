/*
 * Turns one JFR allocation event into a DTO with the event's start time in epoch milliseconds, its
 * size and the allocated class name parsed from the event's objectClass. The raw stack trace is
 * kept for further processing but left out of JSON.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.thor.guardian.util.SamplingMethodSignatureParse;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedStackTrace;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class ObjectAllocationTlab extends BasicDto {
    private long startTime;
    private String className;
    @JsonIgnore
    private RecordedStackTrace stackTrace;
    private long size;

    public ObjectAllocationTlab(RecordedEvent event) {
        this.startTime = event.getStartTime().toEpochMilli();
        // The size comes from a different field for each event type. Any other type leaves size at
        // 0.
        switch (event.getEventType().getName()) {
            case "jdk.ObjectAllocationInNewTLAB":
                this.size = event.getLong("tlabSize");
                break;
            case "jdk.ObjectAllocationOutsideTLAB":
                this.size = event.getLong("allocationSize");
                break;
            default:
                break;
        }
        // When the event has no stack trace, the field stays null.
        if (event.getStackTrace() != null) {
            this.stackTrace = event.getStackTrace();
        }
        this.className = SamplingMethodSignatureParse.parseClassName(event.getClass("objectClass").getName());
    }
}
