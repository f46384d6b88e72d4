/*
 * Adds three filters to the common paging request; equality includes the inherited paging fields,
 * and any filter the request leaves out is simply a null field here.
 */
package com.huawei.r2d2.be.server.dto.thread;

import com.huawei.r2d2.be.server.dto.PageParam;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Page and filters of the monitor view. status and idAndName filter the thread-monitor relations
 * (field names as in ThreadMonitorRelationDto, for ComposeUtil); threadText filters the grouped
 * monitors.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class MonitorRequestParam extends PageParam {
    /**
     * Comma-separated relation states, LOCKED and/or WAITING.
     */
    private String status;

    /**
     * Entries "monitorId,monitorName"; a relation matches when it contains both parts of any entry.
     */
    private List<String> idAndName;

    /**
     * A plain string, while the monitors' own threadText is a list of entries.
     */
    private String threadText;
}
