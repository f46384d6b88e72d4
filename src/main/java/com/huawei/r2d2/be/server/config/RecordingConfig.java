/*
 * Holds two directory settings, each capped at 256 non-whitespace characters, whose getters add a
 * trailing slash so callers can append names.
 */
package com.huawei.r2d2.be.server.config;

import jakarta.validation.constraints.Pattern;

import lombok.Data;

@Data
public class RecordingConfig {
    @Pattern(regexp = "\\S{0,256}")
    private String dataDir;

    @Pattern(regexp = "\\S{0,256}")
    private String libDir;

    /**
     * Unset or blank falls back to ./; /data becomes /data/.
     */
    public String getDataDir() {
        if (dataDir != null && !dataDir.isEmpty() && !dataDir.isBlank()) {
            if (!dataDir.endsWith("/")) {
                return dataDir + "/";
            }
            return dataDir;
        } else {
            return "./";
        }
    }

    public String getLibDir() {
        if (libDir != null && !libDir.isEmpty() && !libDir.isBlank()) {
            if (!libDir.endsWith("/")) {
                return libDir + "/";
            }
            return libDir;
        } else {
            // Unlike the data directory, an unset value yields an empty prefix.
            return "";
        }
    }
}
