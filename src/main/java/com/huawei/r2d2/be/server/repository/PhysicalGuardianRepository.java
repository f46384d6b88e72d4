package com.huawei.r2d2.be.server.repository;

import com.huawei.r2d2.be.server.entity.PhysicalGuardian;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * An interface to support adding or querying physical guardian bean.
 *
 */
@Repository
public interface PhysicalGuardianRepository extends JpaRepository<PhysicalGuardian, String> {
    /**
     * Find physical guardian by given ip in a serializable transaction.
     * @param ip guardian's hostname ip
     * @return physical guardian list with ip
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    List<PhysicalGuardian> findByIp(String ip);

    /**
     * Find physical guardian by given physical id in a serializable transaction.
     * @param physicalId physical guardian's id
     * @return physical guardian list with physical id
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    List<PhysicalGuardian> findByPhysicalId(String physicalId);
}
