/*
 * Wraps a single server log level as a plain string, with no check on its value.
 */
package com.huawei.r2d2.be.server.dto;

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
public class ServerLogLevel {
    private String serverLogLevel;
}
