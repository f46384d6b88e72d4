package com.huawei.r2d2.be.server.dto.hotspot;

/**
 * Method tracing instrument status
 */
public enum MethodTracingInstrumentStatus {
    /**
     * Declaration order fixes ordinal values, so reordering changes ordinal().
     */
    NOT_EXIST,

    /**
     * Instrument method cannot be found
     */
    NOT_FIND,

    /**
     * Instrumented method
     */
    INSTRUMENTED,

    /**
     * Class that is currently loaded in the virtual machine
     */
    LOADED,
}
