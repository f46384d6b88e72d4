/*
 * Holds a container's identity. A runtime handler passes null for any field it cannot fill.
 */
package com.huawei.thor.guardian.container;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ContainerInfo {
    @Getter
    String id;

    @Getter
    String name;

    @Getter
    String podId;

    @Getter
    String podName;

    @Getter
    String namespace;

    @Getter
    String pid;
}
