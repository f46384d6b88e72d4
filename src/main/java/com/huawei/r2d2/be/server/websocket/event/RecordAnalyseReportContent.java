package com.huawei.r2d2.be.server.websocket.event;

import com.huawei.r2d2.be.jfr.dto.PersistentHelper;

import lombok.Data;

/**
 * RecordAnalyseReportContent is a helper to generate records analyse entity
 *
 */
@Data
public class RecordAnalyseReportContent implements PersistentHelper {
    /**
     * serial version id
     */
    private static final long serialVersionUID = -7236342909047917960L;

    private String title;
    private String content;
    private String titleCode;
    private String contentCode;
    private String[] args;

    /**
     * constructor
     *
     * @param titleCode i18n code for title
     * @param contentCode i18n code for content
     * @param title title of analyse
     * @param content content of analyse
     * @param args string array to format the content
     */
    public RecordAnalyseReportContent(String titleCode, String contentCode, String title, String content,
            String[] args) {
        this.titleCode = titleCode;
        this.contentCode = contentCode;
        this.title = title;
        this.content = content;
        // The array is stored as passed, so later changes by the caller show up here.
        this.args = args;
    }
}
