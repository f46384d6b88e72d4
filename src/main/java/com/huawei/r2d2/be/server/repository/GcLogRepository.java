package com.huawei.r2d2.be.server.repository;

import com.huawei.r2d2.be.server.entity.GcLogRecording;
import com.huawei.r2d2.be.server.entity.enums.Source;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * An interface to support adding or querying GC log report configuration.
 *
 */
@Repository
public interface GcLogRepository extends JpaRepository<GcLogRecording, String> {
    /**
     * A given user queries GC log report configurations by createdBy.
     *
     * @param createdBy user's name
     * @return GC log bean
     */
    List<GcLogRecording> findByCreatedBy(String createdBy);

    /**
     * A given user queries GC log report configurations that have a report source.
     *
     * @param createdBy user's name
     * @return GC log bean
     */
    List<GcLogRecording> findByCreatedByAndReportSourceNotNull(String createdBy);

    /**
     * A given user queries GC log report configurations by given ip that have a report source.
     *
     * @param createdBy user's name
     * @param ip        JVM IP
     * @return GC log bean
     */
    List<GcLogRecording> findByCreatedByAndIpAndReportSourceNotNull(String createdBy, String ip);

    /**
     * A given user and source queries GC log report configurations in descending order of create time.
     *
     * @param createdBy user's name
     * @param source    GC log report source
     * @return GC log bean
     */
    List<GcLogRecording> findByCreatedByAndReportSourceOrderByCreateTimeDesc(String createdBy, Source source);
}
