/*
 * Carries one sampling run's settings: three required ids, a duration, and enable flags with
 * intervals for method, thread-dump, file IO, socket IO and old-object sampling.
 */
package com.huawei.r2d2.be.sampling;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class SamplingSetting
{
    /**
     * Lombok throws NullPointerException when the all-args constructor, builder or a setter gets
     * null here; the no-args constructor still leaves these null.
     */
    @NonNull
    private String gid;
    @NonNull
    private String vid;
    @NonNull
    private String sid;
    private boolean isContinuous;

    private long durationInSecond;
    @Deprecated
    private String duration;

    private boolean isMethodSamplingEnabled;
    private long javaMethodSamplingIntervalInMs;
    private long nativeMethodSamplingIntervalInMs;

    private boolean isThreadDumpEnabled;
    private long threadDumpIntervalInSecond;

    private boolean isFileIOEnable;
    private long fileIOIntervalInUs;

    private boolean isSocketIOEnable;
    private long socketIOIntervalInUs;

    private boolean isOldObjectSampleEnable;
}
