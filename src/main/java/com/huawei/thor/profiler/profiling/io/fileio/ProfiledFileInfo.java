package com.huawei.thor.profiler.profiling.io.fileio;

import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 描述：文件IO剖析信息
 *
 */
@Getter
@AllArgsConstructor
public class ProfiledFileInfo {
    /**
     * 被代理的方法信息
     */
    private ProfiledMethodInfo profiledMethodInfo;

    /**
     * 速度
     */
    private String throughPut;

    /**
     * IO操作类型
     */
    private FileEvent type;

    /**
     * 耗费时间
     */
    private String time;

    /**
     * 标记是否是后置
     */
    private boolean isAfterNeed;
}
