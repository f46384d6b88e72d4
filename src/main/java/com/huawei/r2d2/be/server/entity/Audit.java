/*
 * JPA entity with one row per audited operation, created through the builder or setters; the
 * database assigns the id when the row is inserted.
 */
package com.huawei.r2d2.be.server.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One audited operation: who did what on which resource, from where, and whether it succeeded.
 */
@Data
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Audit {
    /**
     * With IDENTITY, the id stays null until the insert runs.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String userId;

    private String ip;

    private String operation;

    /**
     * Allows 1024 characters instead of the default column length of 255.
     */
    @Column(length = 1024)
    private String resource;

    private boolean isSucceeded;

    private Instant createTime;
}
