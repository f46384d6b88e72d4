/*
 * JPA entity row for a thread dump report, with Lombok accessors, builder and constructors over
 * every field. savePath is hidden from JSON, and namespace and podName are not stored. All flags
 * and times are boxed, so unset values remain null.
 */
package com.huawei.r2d2.be.server.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.server.entity.enums.Source;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A saved or imported thread dump report. startTimes holds the start times of the dumps it
 * combines, in Arrays.toString form.
 */
@Data
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ThreadDumpRecording {
    /**
     * No generated value is declared, so the id must be set before the entity is persisted.
     */
    @Id
    private String id;

    private String guardianId;

    private String jvmId;

    private String lvmId;

    private String lvmName;

    @Column(length = 8192)
    private String params;

    /**
     * The 8192-character limit bounds the Arrays.toString text, so the number of dumps a report
     * can combine is limited by the length of that text.
     */
    @Column(length = 8192)
    private String startTimes;

    @Column(length = 1024)
    private String reportName;

    @Column(length = 1024)
    private String comment;

    private Source reportSource;

    @JsonIgnore
    private String savePath;

    private String createdBy;

    private Long createTime;

    private String ip;

    /**
     * Boxed, so it is null when never set, which differs from false.
     */
    private Boolean isParsed;

    /**
     * Not persisted; copied from the JVM when the recording is read.
     */
    @Transient
    private String namespace;

    @Transient
    private String podName;
}
