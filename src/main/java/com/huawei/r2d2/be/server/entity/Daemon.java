/*
 * JPA entity for a named daemon that belongs to one physical guardian, with equality and hashing
 * based only on id.
 */
package com.huawei.r2d2.be.server.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.thor.dto.UserDto;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Daemon {
    @Id
    private String id;
    private String name;
    /**
     * Kept out of serialized JSON, while the transient owner below is not a database column, so it
     * stays null after loading unless set.
     */
    @JsonIgnore
    private String ownerId;
    @Transient
    private UserDto owner;
    /**
     * The guardian is loaded whenever a daemon is loaded.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    private PhysicalGuardian physicalGuardian;

    @Override
    public int hashCode() {
        // A null id throws NullPointerException here, so id must be set before daemons go into
        // hash-based collections.
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Daemons with the same id are equal even if their name or guardian differ.
        if (obj instanceof Daemon) {
            return id.equals(((Daemon) obj).id);
        } else {
            return false;
        }
    }
}
