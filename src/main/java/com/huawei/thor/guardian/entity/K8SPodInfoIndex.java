/*
 * Four int positions in a Lombok value object with a builder, setters, value-based equals/hashCode
 * and toString; fields the builder leaves unset read 0.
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
public class K8SPodInfoIndex {
    int firstLineNum  ;
    int podIdIndex ;
    int podNameIndex;
    int podNamespaceIndex;
}
