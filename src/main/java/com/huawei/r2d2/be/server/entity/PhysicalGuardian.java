/*
 * JPA entity for a deployed guardian process, with Lombok getters, setters, builder and
 * constructors, but with equality written by hand on physicalId. Both associations load eagerly,
 * so reading a guardian also reads its JVMs and daemons. The ssh salt, the user hash and both
 * association sets are kept out of JSON.
 */
package com.huawei.r2d2.be.server.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A guardian process deployed on a host, shared by the daemons (logical guardians) of the users
 * who added that host, with the JVMs it reports. The ssh user is kept only as a salted hash.
 */
@Getter
@Setter
@Entity
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PhysicalGuardian {
    @Id
    private String physicalId;

    private String ip;

    private Integer sshPort;

    private String sshUser;

    @JsonIgnore
    private String saltForUser;

    @JsonIgnore
    private String hashOfUser;

    private String fingerprint;

    private GuardianRunningState state;

    private String cause;

    private Boolean isRunningInContainer;

    private String containerId;

    private boolean isRoot;

    /**
     * Set when the host's address changed; such a guardian is neither reused nor undeployed.
     */
    private boolean isIpChanged;

    // ---------------------------- ASSOCIATION -----------------------------

    @JsonIgnore
    @ManyToMany(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<Jvm> jvms;

    /**
     * Inverse side of the relation: the physicalGuardian field of Daemon owns the foreign key, so
     * adding to this set alone is not persisted.
     */
    @JsonIgnore
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "physicalGuardian")
    private Set<Daemon> daemons;

    /**
     * Identity is the physical id alone, which must be set before hashing or comparing.
     */
    @Override
    public int hashCode() {
        // Throws NullPointerException while physicalId is null, so an entity must get its id
        // before it goes into a Set.
        return physicalId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Other fields, such as state or ip, are ignored, so two loads of the same guardian
        // compare equal.
        return this == obj || obj instanceof PhysicalGuardian
            && physicalId.equals(((PhysicalGuardian) obj).physicalId);
    }
}
