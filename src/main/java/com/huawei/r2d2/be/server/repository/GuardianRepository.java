package com.huawei.r2d2.be.server.repository;

import com.huawei.r2d2.be.server.entity.Daemon;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * An interface to support adding or querying guardian bean.
 *
 */
@Repository
public interface GuardianRepository extends JpaRepository<Daemon, String> {
    /**
     * A given user queries guardian bean by ownerId.
     *
     * @param ownerId user's id
     * @return guardian bean
     */
    List<Daemon> findByOwnerId(String ownerId);

    /**
     * A given user queries guardian bean by ownerId and name.
     *
     * @param ownerId user's id
     * @param name guardian's name
     * @return guardian bean
     */
    @Query(value = "select * from daemon where owner_id = :userId and name = :name", nativeQuery = true)
    List<Daemon> findByOwnerIdAndName(@Param("userId") String ownerId,
    @Param("name") String name);

    /**
     * Queries guardian beans by physicalGuardian's id.
     *
     * @param physicalId the given physicalGuardian's id
     * @return guardian bean
     */
    List<Daemon> findByPhysicalGuardianPhysicalId(String physicalId);
}
