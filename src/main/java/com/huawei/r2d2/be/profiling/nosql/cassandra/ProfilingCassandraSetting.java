/*
 * Holds Cassandra profiling options on top of ProfilingSetting and answers the
 * ProfilingSettingFactory questions: the base command that starts Cassandra method profiling, the
 * CASSANDRA profiling type, and the matching stop type. The command is built from supportedVendor
 * and the inherited threshold.
 */
package com.huawei.r2d2.be.profiling.nosql.cassandra;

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
public class ProfilingCassandraSetting extends ProfilingSetting implements ProfilingSettingFactory {

    /**
     * Builder.Default keeps CASSANDRA when a builder leaves this unset, instead of null.
     */
    @Builder.Default
    private SupportedVendor supportedVendor = SupportedVendor.CASSANDRA;

    private int majorVersion;

    @Override
    public ProfileCommand getBaseProfilingCommand() {
        // The command takes supportedVendor, the inherited threshold and true, with
        // CPU_NOSQL_METHOD_CASSANDRA as its type.
        return ProfilingBaseCommandHelper.createBasicVendorSpecifiedProfileCommand(
            supportedVendor,
            getThreshold(),
            true,
            ProfileType.CPU_NOSQL_METHOD_CASSANDRA
        );
    }

    @Override
    public ProfilingType getProfilingType() {
        return ProfilingType.CASSANDRA;
    }

    @Override
    public ProfileType getStopProfileType() {
        // Must pair with the CPU_NOSQL_METHOD_CASSANDRA start type used in
        // getBaseProfilingCommand.
        return ProfileType.STOP_PROFILER_CPU_NOSQL_CASSANDRA_METHOD;
    }


}
