/*
 * Binds the thor-prefixed settings into nested profiler and recording objects and validates them
 * at startup; @Valid cascades only into the profiler section.
 */
package com.huawei.r2d2.be.server.config;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties("thor")
@Component
@Data
@Validated
public class ThorServerProperties {
    @Valid
    private ProfilerConfig profiler;

    private RecordingConfig recording;

    private List<Map<String, String>> workingkeyMapList;

    private String guardianPkgPath;

    /**
     * Read from logging.file.path rather than the thor prefix; must be 1 to 128 non-whitespace
     * characters.
     */
    @Value("${logging.file.path}")
    @Pattern(regexp = "\\S{1,128}")
    private String loggingFile;

    @Pattern(regexp = "\\S{1,128}")
    private String homeDir;
}
