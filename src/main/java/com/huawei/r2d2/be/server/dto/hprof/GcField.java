/*
 * Lombok builder and accessors carry one field record: name, type byte, linked instance id and
 * descriptor.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GcField {
    private String fieldName;       // 字段名称
    private Byte dateType;          // 字段类型
    private Long id;                // 关联实例id
    private String descriptor;      // 字段描述
}
