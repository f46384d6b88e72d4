/*
 * Describes MongoDB-style counterpart for HBase: a ProfilingSetting with Lombok accessors,
 * equality, a no-argument constructor and a builder. getBaseProfilingCommand passes the vendor,
 * the inherited threshold, a fixed true flag and the HBase NoSQL CPU method profile type to
 * ProfilingBaseCommandHelper, while the other two overrides name the HBase profiling type and its
 * matching stop type.
 */
package com.huawei.r2d2.be.profiling.nosql.hbase;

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
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ProfilingHbaseSetting extends ProfilingSetting implements ProfilingSettingFactory {
    /**
     * Builder.Default keeps HBASE as the vendor for builder-made instances as well, not only for
     * ones made by the no-argument constructor.
     */
    @Builder.Default
    private SupportedVendor supportedVendor = SupportedVendor.HBASE;

    private int majorVersion;

    @Override
    public ProfileCommand getBaseProfilingCommand() {
        return ProfilingBaseCommandHelper.createBasicVendorSpecifiedProfileCommand(
            supportedVendor,
            getThreshold(),
            true,
            ProfileType.CPU_NOSQL_METHOD_HBASE);
    }

    @Override
    public ProfilingType getProfilingType() {
        return ProfilingType.HBASE;
    }

    @Override
    public ProfileType getStopProfileType() {
        return ProfileType.STOP_PROFILER_CPU_NOSQL_HBASE_METHOD;
    }
}
