/*
 * JPA entity row for one flight recording, with Lombok accessors, builder and constructors over
 * all fields. The sampling settings are primitives, so a builder that omits them stores false or 0
 * rather than null. The identifiers, name and time are objects and stay null when unset. errorMsg,
 * namespace and podName are transient and empty after a load.
 */
package com.huawei.r2d2.be.server.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A flight recording of a JVM, sampled through a guardian or uploaded, with the events it was
 * started with.
 */
@Data
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JvmRecording {
    /**
     * No generated value is declared, so the id must be set before the entity is persisted.
     */
    @Id
    private String id;

    private String jvmId;

    private String lvmId;

    private String guardianId;

    private String physicalGuardianId;

    private String taskId;

    /**
     * Length 1024 allows longer recording names than the default column length.
     */
    @Column(length = 1024)
    private String name;

    private String createdBy;

    private Instant createTime;

    /**
     * Location of the recording file.
     */
    @JsonIgnore
    private String path;

    private JvmRecordState state;

    /**
     * Name of the record source, SAMPLING or UPLOAD.
     */
    private String source;

    private String ip;

    /**
     * Primitive, so it is 0 when the builder leaves it unset.
     */
    private long duration;

    private boolean isEnableMethodSample;

    private long javaMethodSampleInterval;

    private long nativeMethodSampleInterval;

    private boolean isEnableThreadDump;

    private long threadDumpInterval;

    private boolean isEnableFileIO;

    private long fileIOInterval;

    private boolean isEnableSocketIO;

    private long socketIOInterval;

    private boolean isEnableOldObjectSample;

    /**
     * Message key of the failure, translated into errorMsg on every read.
     */
    private String errorTitle;

    /**
     * Transient, so only errorTitle is stored and errorMsg is null on every freshly loaded entity.
     */
    @Transient
    private String errorMsg;

    /**
     * Not persisted; copied from the JVM when the recording is read.
     */
    @Transient
    private String namespace;

    @Transient
    private String podName;
}
