/*
 * Enumerates two origin values, SELF_COLLECTION and IMPORT, with no extra state or behavior.
 */
package com.huawei.r2d2.be.server.entity.enums;

public enum Source {
    SELF_COLLECTION,
    IMPORT
}
