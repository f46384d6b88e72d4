/*
 * Builds ProfileCommand messages of a given type with a threshold and a stack-trace switch, and
 * one variant also names a vendor.
 */
package com.huawei.r2d2.be.profiling;

import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.message.SupportedVendor;

public class ProfilingBaseCommandHelper {

    public static ProfileCommand createBasicVendorSpecifiedProfileCommand(SupportedVendor supportedVendor, int threshold, boolean isStackTraceSwitch, ProfileType profileType) {
        return ProfileCommand.newBuilder().setType(profileType).setThreshold(threshold)
                .setStackTraceSwitch(isStackTraceSwitch).setVendor(supportedVendor).build();
    }

    public static ProfileCommand createBasicProfileCommand(int threshold, boolean isStackTraceSwitch, ProfileType profileType) {
        // Same as the vendor variant, but the vendor field is never set here.
        return ProfileCommand.newBuilder().setType(profileType).setThreshold(threshold)
                .setStackTraceSwitch(isStackTraceSwitch).build();
    }

}
