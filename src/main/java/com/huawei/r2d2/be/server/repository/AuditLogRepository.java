package com.huawei.r2d2.be.server.repository;

import com.huawei.r2d2.be.server.entity.Audit;

import jakarta.transaction.Transactional;

import java.time.Instant;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * An interface to support adding or querying audit log operation.
 *
 */
@Repository
public interface AuditLogRepository extends JpaRepository<Audit, Long> {
    /**
     * Deletes the operating logs created on or before the given date.
     *
     * @param date the given date
     */
    @Transactional
    @Modifying
    @Query(value = "DELETE from Audit where createTime <=:date")
    void deleteLessThan(@Param("date") Instant date);

    /**
     * A given user queries operation logs with pagination.
     *
     * @param userId user's id
     * @param pageable pagination configuration
     * @return page data
     */
    Page<Audit> findByUserIdOrderByCreateTime(String userId, Pageable pageable);
}
