/*
 * Builds ProfileCommand messages that carry only a type: stopping a given profiling type,
 * unloading the profiler and subscribing to JVM runtime state.
 */
package com.huawei.r2d2.be.profiling;

import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileType;

public class ProfilingCommandHelper {

    public static ProfileCommand createStopProfilingCommand(ProfileType profileType) {
        // No threshold, switch or vendor is set, so the type alone says what to stop.
        return ProfileCommand.newBuilder().setType(profileType).build();
    }

    public static ProfileCommand createUnloadProfilerCommand() {
        return ProfileCommand.newBuilder().setType(ProfileType.UNLOAD_PROFILER).build();
    }

    public static ProfileCommand createSubscribeJvmStateCommand() {
        return ProfileCommand.newBuilder().setType(ProfileType.JVM_RUNTIME_STATE).build();
    }
}
