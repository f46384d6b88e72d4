/*
 * Seven int counters set through Lombok setters, since only the implicit no-arg constructor
 * exists; equals and hashCode compare all seven.
 */
package com.huawei.thor.guardian.entity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode()
@ToString
public class NumaStat {
    private int nodeId;
    private int hit;
    private int miss;
    private int foreign;
    private int interLeaveHit;
    private int localNode;
    private int otherNode;
}
