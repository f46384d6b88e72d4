package com.huawei.r2d2.be.server.repository;

import com.huawei.r2d2.be.server.entity.HeapRecording;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * An interface to support adding or querying Heap dump.
 *
 */
@Repository
public interface HeapRecordRepository extends JpaRepository<HeapRecording, String> {
    /**
     * Queries Heap dump by jvmId.
     *
     * @param jvmId jvm process's id
     * @return Heap dump list
     */
    List<HeapRecording> findByJvmId(String jvmId);

    /**
     * A given user queries Heap dump by createdBy.
     *
     * @param createdBy user's name
     * @return Heap dump list
     */
    List<HeapRecording> findByCreatedBy(String createdBy);

    /**
     * Queries finished Heap dumps by jvmId.
     *
     * @param jvmId jvm process's id
     * @return Heap dump list
     */
    List<HeapRecording> findByJvmIdAndIsRecordingIsFalse(String jvmId);

    /**
     * Queries all finished Heap dumps.
     *
     * @return Heap dump list
     */
    List<HeapRecording> findAllByIsRecordingIsFalse();

    /**
     * Heap dumps which are being acquired were found by createdBy.
     *
     * @param createdBy user's name
     * @return Heap dump list
     */
    List<HeapRecording> findByCreatedByAndIsRecordingIsTrue(String createdBy);

    /**
     * Heap dumps which are being acquired were found by createdBy and ip.
     *
     * @param createdBy user's name
     * @param ip        JVM IP
     * @return Heap dump list
     */
    List<HeapRecording> findByCreatedByAndIpAndIsRecordingIsTrue(String createdBy, String ip);
}
