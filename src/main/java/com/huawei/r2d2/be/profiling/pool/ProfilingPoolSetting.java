/*
 * Profiling settings for connection-pool method profiling. The base command is built by the shared
 * helper from the vendor, the inherited threshold, a true flag and
 * ProfileType.CPU_CONNECT_POOL_METHOD, while the setting reports CONNECT_POOL as its type and the
 * matching stop type. Lombok generates the accessors, the builder and the equality methods, which
 * include superclass fields.
 */
package com.huawei.r2d2.be.profiling.pool;

import com.huawei.r2d2.be.profiling.ProfilingBaseCommandHelper;
import com.huawei.r2d2.be.profiling.ProfilingSetting;
import com.huawei.r2d2.be.profiling.ProfilingSettingFactory;
import com.huawei.r2d2.be.server.entity.ProfilingType;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.message.SupportedVendor;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ProfilingPoolSetting extends ProfilingSetting implements ProfilingSettingFactory {
    /**
     * Builder.Default makes builder-created instances also default to DRUID when no vendor is
     * given.
     */
    @Builder.Default
    private SupportedVendor supportedVendor = SupportedVendor.DRUID;

    private int majorVersion;

    @Override
    public ProfileCommand getBaseProfilingCommand() {
        return ProfilingBaseCommandHelper.createBasicVendorSpecifiedProfileCommand(supportedVendor,
                getThreshold(), true, ProfileType.CPU_CONNECT_POOL_METHOD);
    }

    @Override
    public ProfilingType getProfilingType() {
        return ProfilingType.CONNECT_POOL;
    }

    @Override
    public ProfileType getStopProfileType() {
        return ProfileType.STOP_PROFILER_CPU_CONNECT_POOL_METHOD;
    }
}
