/*
 * Created through the Lombok builder; no empty constructor is generated.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import lombok.Builder;
import lombok.Data;

/**
 * The class of an instance.
 */
@Data
@Builder
public class GcClass {
    private Integer id;             // 类索引

    private String className;       // 类名称
}
