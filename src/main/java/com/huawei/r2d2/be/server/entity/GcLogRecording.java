/*
 * Stores one GC log recording as a JPA entity keyed by a string id. Lombok generates the
 * accessors, equals/hashCode, toString, a builder and both constructors.
 */
package com.huawei.r2d2.be.server.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.gc.code.GcLogParseState;
import com.huawei.r2d2.be.server.entity.enums.Source;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GcLogRecording {

    @Id
    private String id;

    private String jvmId;

    private String namespace;

    private String podName;

    private String guardianId;

    private String  physicalGuardianId;

    /**
     * Kept in the database but left out of JSON output by Jackson, as is parsePath below.
     */
    @JsonIgnore
    private String savePath;

    @JsonIgnore
    private String parsePath;

    private Long createTime;

    private GcLogParseState state;

    private String createdBy;

    /**
     * Widened to 1024 characters, like comment and params, instead of the JPA default string
     * column length.
     */
    @Column(length = 1024)
    private String logName;

    private Source reportSource;

    private String lvmId;

    private String lvmName;

    @Column(length = 1024)
    private String comment;

    @Column(length = 1024)
    private String params;

    private Long saveTime;

    private String ip;
}
