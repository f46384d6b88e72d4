/*
 * Carries a new server log level typed as ValidLogLevel instead of a free string; bean validation
 * rejects the request when the level is null.
 */
package com.huawei.r2d2.be.server.dto;

import com.huawei.r2d2.be.server.entity.ValidLogLevel;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServerLogLevelChange {
    @NotNull
    private ValidLogLevel validLogLevel;
}
