package com.huawei.r2d2.be.profiling.interceptor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * gc collector enums
 */
public enum GcCollectorEnum {
    G1("UseG1GC,UseG1OldGC"),
    CMS("UseConcMarkSweepGC"),
    PARALLEL("UseParallelGC,UseParallelOldGC"),
    SERIAL("UseSerialGC"),
    ZGC("UseZGC");

    /**
     * command key set
     */
    private Set<String> commandKeySet;

    GcCollectorEnum(String commandKey) {
        // Splits on commas, so G1 yields keys "UseG1GC" and "UseG1OldGC"; a repeated flag appears
        // once.
        commandKeySet = new HashSet<>(Arrays.asList(commandKey.split(",")));
    }

    /**
     * get command key set
     * @return command key set
     */
    public Set<String> getCommandKeySet() {
        return commandKeySet;
    }
}
