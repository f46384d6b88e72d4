package com.huawei.r2d2.be.profiling;

import com.huawei.r2d2.be.server.entity.ProfilingType;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileType;

/**
 * Each implementation supplies the profiling type, GID, VID, base command and the type used to
 * stop profiling.
 */
public interface ProfilingSettingFactory {

    /**
     * 获取探查类型
     *
     * @return 探查类型
     */
    ProfilingType getProfilingType();

    /**
     * 获取GID
     *
     * @return GID
     */
    String getGid();

    /**
     * 获取VID
     *
     * @return VID
     */
    String getVid();

    /**
     * 获取停止探查类型
     *
     * @return 停止探查类型
     */
    ProfileType getStopProfileType();

    /**
     * 获取基础探查命令
     *
     * @return 探查命令
     */
    ProfileCommand getBaseProfilingCommand();
}
