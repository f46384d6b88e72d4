/*
 * Settings for file I/O profiling that build the base profile command for the chosen vendor, using
 * the inherited threshold and the CPU_FILE_METHOD profile type. They also report FILE_IO as the
 * profiling type and STOP_PROFILER_CPU_FILE_METHOD as the matching stop type. Lombok generates
 * accessors, a builder that also covers ProfilingSetting's fields, and equals/hashCode/toString
 * that include the superclass state.
 */
package com.huawei.r2d2.be.profiling.io.fileio;

import com.huawei.r2d2.be.profiling.ProfilingBaseCommandHelper;
import com.huawei.r2d2.be.profiling.ProfilingSetting;
import com.huawei.r2d2.be.profiling.ProfilingSettingFactory;
import com.huawei.r2d2.be.server.entity.ProfilingType;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.message.SupportedVendor;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class ProfilingFileSetting extends ProfilingSetting implements ProfilingSettingFactory {
    /**
     * Builder.Default makes the builder use GENERIC when no vendor is set.
     */
    @Builder.Default
    private SupportedVendor supportedVendor = SupportedVendor.GENERIC;

    private int majorVersion;

    @Override
    public ProfileCommand getBaseProfilingCommand() {
        // Threshold comes from ProfilingSetting; the vendor chooses the vendor-specific form of
        // the command.
        return ProfilingBaseCommandHelper.createBasicVendorSpecifiedProfileCommand(
                supportedVendor, getThreshold(), true, ProfileType.CPU_FILE_METHOD);
    }

    @Override
    public ProfilingType getProfilingType() {
        return ProfilingType.FILE_IO;
    }

    @Override
    public ProfileType getStopProfileType() {
        return ProfileType.STOP_PROFILER_CPU_FILE_METHOD;
    }
}
