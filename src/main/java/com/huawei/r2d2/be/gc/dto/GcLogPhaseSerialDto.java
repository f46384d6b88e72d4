/*
 * Carries max, min, average and summed used-time values plus a tag, as a Lombok-generated
 * serializable bean.
 */
package com.huawei.r2d2.be.gc.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import lombok.Data;

@Data
public class GcLogPhaseSerialDto implements BaseEntity {
    private static final long serialVersionUID = 1789353042316323679L;
    private double maxUsedTime;
    private double minUsedTime;
    private double avgUsedTime;
    private double sumUsedTime;
    /**
     * Jackson skips this count in both directions, so it never appears in or is read from JSON.
     */
    @JsonIgnore
    private int times;
    private String tag;
}
