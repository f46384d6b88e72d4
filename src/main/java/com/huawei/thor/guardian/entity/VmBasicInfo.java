/*
 * Mutable twelve-field holder built by builder, no-arg or all-args constructor (arguments in
 * declaration order), with @Data equality, hashCode and toString over every field.
 */
package com.huawei.thor.guardian.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class VmBasicInfo {
    private String pid;
    private String name;
    private String host;
    /**
     * These Boolean wrappers stay null until set, which differs from false, and unboxing a null
     * one throws.
     */
    private Boolean isRunningInContainer;
    private Boolean isActuallyRunningInContainer;
    private String containerId;
    private String containerName;
    private String namespace;
    private String podName;
    /**
     * Primitive float, so it reads 0 rather than null when never set.
     */
    private float jvmVersion;
    private String owner;
    private Boolean isRunningInK8S;
}
