/*
 * Pairs a table name with role names; Lombok supplies accessors, builder and constructors.
 */
package com.huawei.r2d2.be.server.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Permission for specified table.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TablePermissionDto {
    /**
     * Checked only when Bean Validation runs on this object.
     */
    @NotNull
    private String tableName;

    private List<String> roles;
}
