/*
 * Serializable value for one suggestion report, with Lombok accessors and a constructor that takes
 * type, label, subLabel and contents in that order; there is no no-argument constructor.
 */
package com.huawei.r2d2.be.server.websocket.event;

import com.huawei.r2d2.be.jfr.dto.PersistentHelper;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * RecordSuggestion is the optimization suggestion report of a recording
 *
 */
@Data
@AllArgsConstructor
public class RecordSuggestion implements PersistentHelper {
    /**
     * serial version id
     */
    private static final long serialVersionUID = 2478152713693462914L;

    private RecordType type;

    private String label;

    private String subLabel;

    private List<RecordAnalyseReportContent> contents;
}
