/*
 * JPA entity with Lombok accessors and two constructors but no builder; no generated value is
 * declared, so the caller assigns the id.
 */
package com.huawei.r2d2.be.server.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Local copy of a user of the remote user manager. originId is the remote user's id; a user no
 * longer known remotely is disabled until its data is cleaned up.
 */
@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
public class ThorUser {
    @Id
    private String id;

    private String originId;

    private String username;

    private String roles;

    private boolean isEnabled;
}
