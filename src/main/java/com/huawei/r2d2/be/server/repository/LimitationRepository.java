package com.huawei.r2d2.be.server.repository;

import com.huawei.r2d2.be.server.entity.Limitation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * An interface to support adding or querying limitation.
 *
 */
@Repository
public interface LimitationRepository extends JpaRepository<Limitation, Long> {
    /**
     * A given user queries limitation list by thor user id.
     *
     * @param thorUserId user's identification
     * @return limitation list
     */
    List<Limitation> findByThorUserId(String thorUserId);

    /**
     * A given user queries limitation list by thor user id whose limitation type contains the given type.
     *
     * @param thorUserId user's identification
     * @param limitationType limitation type to look for
     * @return limitation list
     */
    @Query(value = "select * from limitation where thor_user_id = :thorUserId and locate(:limitationType,"
            + "limitation_type)>0",
            nativeQuery = true)
    List<Limitation> findByThorUserIdAndLimitationType(@Param("thorUserId") String thorUserId,
            @Param("limitationType") String limitationType);
}
