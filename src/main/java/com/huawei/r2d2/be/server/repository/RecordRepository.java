package com.huawei.r2d2.be.server.repository;

import com.huawei.r2d2.be.server.entity.JvmRecordState;
import com.huawei.r2d2.be.server.entity.JvmRecording;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * An interface to support adding or querying recording bean.
 *
 */
@Repository
public interface RecordRepository extends JpaRepository<JvmRecording, String> {
    /**
     * A given user queries recording bean by createdBy.
     *
     * @param createdBy user's id
     * @return recording bean
     */
    List<JvmRecording> findByCreatedBy(String createdBy);

    /**
     * A given user queries recording bean.
     *
     * @param createdBy user's id
     * @param ip        JVM IP
     * @return recording bean
     */
    List<JvmRecording> findByCreatedByAndIp(String createdBy, String ip);

    /**
     * Queries recording bean by guardian, JVM and state.
     *
     * @param guardianId daemon's id
     * @param jvmId      JVM process's id
     * @param state      recording status
     * @return recording bean
     */
    Optional<JvmRecording> findByGuardianIdAndJvmIdAndState(String guardianId, String jvmId, JvmRecordState state);

    /**
     * Queries recording bean by guardian and state.
     *
     * @param guardianId daemon's id
     * @param state      recording status
     * @return recording bean
     */
    List<JvmRecording> findByGuardianIdAndState(String guardianId, JvmRecordState state);

    /**
     * A given user queries recording bean by JVM name.
     *
     * @param createdBy user's name
     * @param name      JVM name
     * @return recording bean
     */
    List<JvmRecording> findByCreatedByAndName(String createdBy, String name);
}
