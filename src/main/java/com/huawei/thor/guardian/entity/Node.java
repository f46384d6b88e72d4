/*
 * Mutable holder for one NUMA node. The cpu list starts empty rather than null, and equals and
 * hashCode compare all four fields.
 */
package com.huawei.thor.guardian.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A NUMA node as reported by "numactl -H": its cpus, and its size and free memory in MB.
 */
@Getter
@Setter
@EqualsAndHashCode()
@ToString
public class Node {
    private int id;
    private List<Integer> cpus = new ArrayList<>();
    private int size;
    private int free;
}
