/*
 * JPA entity row for one heap dump, with Lombok generating accessors, equals, hashCode, toString,
 * a builder and both constructors over every field. Fields the builder does not set stay null,
 * including the Boolean flags and the Long times. path is kept out of JSON, and namespace and
 * podName have no columns.
 */
package com.huawei.r2d2.be.server.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.hprof.entity.HeapState;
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
 * A heap dump, taken from a JVM or imported, and the state of its parsing. isRecording is true
 * once the dump is saved as a report or imported.
 */
@Data
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HeapRecording {
    /**
     * No generated value is declared, so the id must be set before the entity is persisted.
     */
    @Id
    private String id;

    private String jvmId;

    private String guardianId;

    private String lvmId;

    private String pidName;

    /**
     * Raised to 8192 characters so long parameter strings fit; unannotated strings get the
     * provider's default column length.
     */
    @Column(length = 8192)
    private String param;

    private String createdBy;

    private String userName;

    private Long createTime;

    private Long importTime;

    /**
     * Directory holding the dump and its index files.
     */
    @JsonIgnore
    private String path;

    private HeapState state;

    private Source source;

    private Boolean isRecording;

    private Boolean isSaveSnapshot;

    @Column(length = 1024)
    private String alias;

    @Column(length = 1024)
    private String comments;

    private String ip;

    /**
     * Not persisted; copied from the JVM when the recording is read.
     */
    @Transient
    private String namespace;

    @Transient
    private String podName;

    /**
     * Whether a snapshot of this dump has been saved.
     *
     * @return true when the snapshot flag is set
     */
    public boolean hasSavedSnapshot() {
        // Boolean.TRUE.equals makes a null flag count as false instead of failing on unboxing.
        return Boolean.TRUE.equals(isSaveSnapshot);
    }
}
