/*
 * Holds one pod's ID, name and namespace as parsed from the pod listing.
 */
package com.huawei.thor.guardian.container;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * kubernetes Pod相关信息
 */
@Getter
@AllArgsConstructor
public class PodInfo {
    String podId;
    String podName;
    String namespace;
}
