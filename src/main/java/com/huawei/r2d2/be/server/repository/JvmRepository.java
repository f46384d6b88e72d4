package com.huawei.r2d2.be.server.repository;

import com.huawei.r2d2.be.server.entity.Jvm;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * An interface to support adding or querying jvm process.
 *
 */
@Repository
public interface JvmRepository extends JpaRepository<Jvm, String> {
    /**
     * A given user queries jvm process by host address and local virtual machine identification.
     *
     * @param host jvm host address
     * @param lvmid local virtual machine identification
     * @return jvm process
     */
    List<Jvm> findAllByHostAndLvmid(String host, String lvmid);

    /**
     * A given user queries JVM process id by local virtual machine identification.
     *
     * @param lvmid local virtual machine identification
     * @return jvm process
     */
    List<Jvm> findAllByLvmid(String lvmid);

    /**
     * A given user queries the JVMs occupied by the given user.
     *
     * @param occupiedBy the given user
     * @return jvm process
     */
    List<Jvm> findByOccupiedBy(String occupiedBy);
}
