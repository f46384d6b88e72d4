/*
 * JPA entity for one per-user limit: a user id, a type string, and two integer caps. The primary
 * key comes from a database identity column.
 */
package com.huawei.r2d2.be.server.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class Limitation {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    private String thorUserId;

    private String limitationType;

    private Integer limitationTimes;

    private Integer limitationRecords;
}
