/*
 * Settings for servlet-method CPU profiling, built through Lombok's SuperBuilder on top of the
 * shared ProfilingSetting fields. They supply a start command built from the inherited threshold
 * with CPU_SERVLET_METHOD, the matching stop type, and the SERVLET profiling type.
 */
package com.huawei.r2d2.be.profiling.servlet;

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
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Setter
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ProfilingServletSetting extends ProfilingSetting implements ProfilingSettingFactory {

    /**
     * Both vendor fields carry Builder.Default so objects made by the builder start with GENERIC
     * rather than null.
     */
    @Builder.Default
    private SupportedServletVendor vendor = SupportedServletVendor.GENERIC;
    @Builder.Default
    private SupportedVendor supportedVendor = SupportedVendor.GENERIC;
    /**
     * No builder default here, so the value is 0 unless set.
     */
    private int majorVersion;

    @Override
    public ProfileCommand getBaseProfilingCommand() {
        return ProfilingBaseCommandHelper.createBasicProfileCommand(
                getThreshold(), false, ProfileType.CPU_SERVLET_METHOD);
    }

    @Override
    public ProfilingType getProfilingType() {
        return ProfilingType.SERVLET;
    }

    @Override
    public ProfileType getStopProfileType() {
        return ProfileType.STOP_PROFILER_CPU_SERVLET_METHOD;
    }
}
