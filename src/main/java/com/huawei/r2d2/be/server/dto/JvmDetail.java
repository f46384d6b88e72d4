/*
 * Built with the Lombok builder or set field by field; the versions are plain strings, while the
 * arguments and the system properties are key-value Properties maps.
 */
package com.huawei.r2d2.be.server.dto;

import com.huawei.r2d2.be.server.entity.ProfileState;

import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JVM with the versions, arguments and system properties read from it through its guardian.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JvmDetail {
    private String id;

    private String lvmid;

    private String name;

    private String host;

    private String vmVersion;

    private String jdkVersion;

    /**
     * Arguments as a Properties map, the same type as the system properties below.
     */
    private Properties jvmArguments;

    private Properties properties;

    private String occupiedBy;

    private ProfileState profileState;
}
