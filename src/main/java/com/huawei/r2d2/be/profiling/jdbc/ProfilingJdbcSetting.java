/*
 * Holds JDBC profiling options on top of ProfilingSetting and answers the three
 * ProfilingSettingFactory questions: which base command starts profiling, which ProfilingType it
 * is, and which ProfileType stops it. The start command comes from supportedVendor and the
 * inherited threshold, and it is paired with the JDBC stop type.
 */
package com.huawei.r2d2.be.profiling.jdbc;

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

@NoArgsConstructor
@SuperBuilder
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ProfilingJdbcSetting extends ProfilingSetting implements ProfilingSettingFactory {

    /**
     * Builder.Default keeps GENERIC when a builder leaves this unset; without it the builder would
     * produce null.
     */
    @Builder.Default
    private SupportedJdbcVendor vendor = SupportedJdbcVendor.GENERIC;

    @Builder.Default
    private SupportedVendor supportedVendor = SupportedVendor.GENERIC;

    private int majorVersion;

    @Override
    public ProfileCommand getBaseProfilingCommand() {
        // The command is built from supportedVendor (not vendor), the inherited threshold and
        // true, with CPU_JDBC_METHOD as its type.
        return ProfilingBaseCommandHelper.createBasicVendorSpecifiedProfileCommand(
            supportedVendor,
            getThreshold(),
            true,
            ProfileType.CPU_JDBC_METHOD
        );
    }

    @Override
    public ProfilingType getProfilingType() {
        return ProfilingType.JDBC;
    }

    @Override
    public ProfileType getStopProfileType() {
        // This stop type must match the CPU_JDBC_METHOD start type used in
        // getBaseProfilingCommand.
        return ProfileType.STOP_PROFILER_CPU_JDBC_METHOD;
    }

}
