/*
 * Lists the sampling events a hotspot-profiling request may choose from.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

public enum ProfilingSampleEvent {
    CPU,
    CYCLES,
    LOCK,
    ALLOC,
    CACHE_MISSES,
}
