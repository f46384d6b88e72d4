/*
 * Built top-down: each node is sized for its expected callees, its value grows through increasing,
 * and callees are held in both a keyed map and an ordered list. Only the list is serialized, so a
 * callee added to the map alone would not reach the page.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One node of a flame graph: a method (or a method at a bci) with the samples that passed through
 * it and its callees in insertion order.
 */
@Getter
@Setter
public class CallTree {
    private String name;

    private String methodId;

    private int bci;

    /**
     * Kind of frame the node stands for (java, native, kernel...), as set by the consumer.
     */
    private byte libType;

    private long value;

    private Map<String, String> data;

    /**
     * Samples per instruction address of the node, keyed by lowercase hex address.
     */
    private Map<String, Integer> instructionMap = new HashMap<>();

    /**
     * Callees by key, for lookup while the tree is built; the list below is what is sent.
     */
    @JsonIgnore
    private Map<String, CallTree> innerCallMethodMap;

    private List<CallTree> innerCallMethodLists;

    /**
     * @param expectedChildren expected number of callees, used to size the child collections
     */
    public CallTree(int expectedChildren) {
        // Clamps a negative count to 0, because HashMap and ArrayList reject a negative capacity;
        // e.g. -3 gives empty collections of capacity 0.
        int capacity = Math.max(expectedChildren, 0);
        this.innerCallMethodMap = new HashMap<>(capacity);
        this.innerCallMethodLists = new ArrayList<>(capacity);
    }

    /**
     * Adds samples to the node.
     *
     * @param sample samples to add
     */
    public void increasing(long sample) {
        // Accumulates, so calls with 5 and then 3 leave value at 8.
        this.value += sample;
    }
}
