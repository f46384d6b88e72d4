package com.huawei.r2d2.be.gc.entity;

import com.huawei.r2d2.be.gc.entity.base.PauseEvent;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * GC log : GC Pause (G1 Evacuation)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PauseYoungEvent extends PauseEvent {
    /**
     * serialVersionUID
     */
    @Serial
    private static final long serialVersionUID = 1789353042316323679L;

    /**
     * gc cause
     */
    @Getter
    @Setter
    private String gcCause;

    /**
     * whether evacuation failed or not
     */
    @Getter
    @Setter
    private boolean isEvacuationFailed;
}
