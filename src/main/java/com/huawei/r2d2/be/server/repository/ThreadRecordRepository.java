package com.huawei.r2d2.be.server.repository;

import com.huawei.r2d2.be.server.entity.ThreadDumpRecording;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * An interface to support adding or querying thread dump.
 *
 */
public interface ThreadRecordRepository extends JpaRepository<ThreadDumpRecording, String> {
    /**
     * A given user queries thread data by createdBy.
     *
     * @param createdBy user's name
     * @return thread record list
     */
    List<ThreadDumpRecording> findByCreatedBy(String createdBy);

    /**
     * A given user queries thread data by IP address.
     *
     * @param createdBy the name of user
     * @param ip        JVM IP
     * @return thread record list
     */
    List<ThreadDumpRecording> findByCreatedByAndIp(String createdBy, String ip);
}
