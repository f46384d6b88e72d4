/*
 * Describes socket-method CPU profiling. It supplies a vendor, builds a base command from that
 * vendor and the inherited threshold, and reports the profiling type and stop type. Each of these
 * three values is fixed for the socket case.
 */
package com.huawei.r2d2.be.profiling.socketio;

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

@SuperBuilder
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class ProfilingSocketSetting extends ProfilingSetting implements ProfilingSettingFactory {

    /**
     * Builder.Default keeps the socket vendor when a builder call omits this field. Without it, a
     * built instance would have a null vendor.
     */
    @Builder.Default
    private SupportedVendor supportedVendor = SupportedVendor.SOCKET;

    private int majorVersion;

    @Override
    public ProfileCommand getBaseProfilingCommand() {
        // The command combines the vendor field with the inherited threshold and the socket-method
        // profile type. A vendor set through the builder therefore changes the command, while the
        // stop type below stays the same.
        return ProfilingBaseCommandHelper.createBasicVendorSpecifiedProfileCommand(supportedVendor, getThreshold(),
                true, ProfileType.CPU_SOCKET_METHOD);

    }

    @Override
    public ProfilingType getProfilingType() {
        return ProfilingType.SOCKET;
    }

    @Override
    public ProfileType getStopProfileType() {
        return ProfileType.STOP_PROFILER_CPU_SOCKET_METHOD;
    }

}
