/*
 * Wraps a single fingerprint string so it can be returned as an object, built through the builder
 * or either constructor.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The ssh host key fingerprint of a remote host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Fingerprint {
    private String fingerprint;
}
