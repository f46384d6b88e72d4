/*
 * Stack tree node labelled by an integer frame id; merge adds one stack path and its count,
 * reusing children found through childrenMap.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * <p>
 * 堆栈节点
 * </p>
 */
@Data
@AllArgsConstructor
public class StackNode {
    private int label;
    private int count;
    private List<StackNode> children;

    /**
     * 将子节点放入children
     * @param childrenNode 子节点
     */
    public void addChild(StackNode childrenNode) {
        // The list and map must stay in step, since merge finds children only through the map.
        children.add(childrenNode);
        childrenMap.put(childrenNode.getLabel(), childrenNode);
    }

    private Int2ObjectMap<StackNode> childrenMap;

    public static void merge(StackNode treeNode, List<Integer> frames, long count) {
        StackNode node = treeNode;
        for (int frame : frames) {
            StackNode sameChild = node.getChildrenMap().get(frame);
            if (sameChild == null) {
                sameChild = new StackNode(frame, 0, new ArrayList<>(5),
                        new Int2ObjectMap<>(StackNode.class, 16));
                node.addChild(sameChild);
            }
            // Every node on the path gains the count, the root does not: merging [1,2] with 3,
            // then [1,4] with 2, leaves node 1 at 5, node 2 at 3, node 4 at 2.
            sameChild.count += count;
            node = sameChild;
        }
    }
}
