/*
 * Holds the profiler's listen address and port, its externally advertised host and port, and two
 * excluded-from-toString settings; builder defaults fill unset values.
 */
package com.huawei.r2d2.be.server.config;

import jakarta.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Data
@NoArgsConstructor
@Builder
@Slf4j
public class ProfilerConfig {
    @Pattern(
            regexp = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$",
            message = "invalid ipv4 address.")
    @Builder.Default
    private String host = "0.0.0.0";

    @Builder.Default
    private int port = 9090;

    @Builder.Default
    private String externalHost = "localhost";

    @Builder.Default
    private int externalPort = 9090;

    @ToString.Exclude
    private String pki;

    @ToString.Exclude
    private String guardianDestDir;

    /**
     * Null or empty falls back to ./, and a missing trailing slash is added, so certs becomes
     * certs/.
     */
    public String getPki() {
        if (pki != null && !pki.isEmpty()) {
            if (!pki.endsWith("/")) {
                return pki + "/";
            }
            return pki;
        } else {
            return "./";
        }
    }
}
