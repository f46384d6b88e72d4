package com.huawei.r2d2.be.server.repository;

import com.huawei.r2d2.be.server.entity.ThorUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * An interface to support adding or querying users.
 *
 */
@Repository
public interface UserRepository extends JpaRepository<ThorUser, String> {
    /**
     * Queries the users that are not enabled.
     *
     * @return disabled user list
     */
    List<ThorUser> findAllByIsEnabledIsFalse();
}
