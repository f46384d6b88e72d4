/*
 * Builder-made record of one sampling job's settings, result file path, state and comment; EMPTY
 * has every field null.
 */
package com.huawei.r2d2.be.sampling;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class Sampling {
    public static final Sampling EMPTY = builder().build();

    private SamplingSetting setting; // 采样配置
    private String path; // 持久化结果文件路径
    private SamplingState state; // 采样状态，RUNNING 表示采样在进行,STOPPED 表示采样停止
    private String comment; // 描述信息，RUNNING或者STOPPED状态下任何信息，ERROR 状态下为错误信息
}
