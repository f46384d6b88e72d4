/*
 * Four int positions held in a Lombok value object with a builder, setters, value equality and
 * toString.
 */
package com.huawei.thor.guardian.entity;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@Builder
@ToString
public class K8SContainerInfoIndex {
    int firstLineNum;
    /**
     * The builder ignores these initializers, but fields it leaves unset are still 0.
     */
    int podIdIndex=0;
    int containerIdIndex=0;
    int containerNameIndex=0;
}
