/*
 * Builds a call tree from stack traces. merge walks a frame list down from the given node, turning
 * each frame into a label string, then into an int through FramesCollation. It then reuses the
 * child stored under that int in childrenMap, or creates and adds a new one. Every child on the
 * walked path has its count raised by one, while the starting node's count is left alone.
 */
package com.huawei.r2d2.be.jfr.dto.monitor;

import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.jfr.FramesCollation;
import com.huawei.r2d2.be.jfr.dto.StackNode;
import com.huawei.r2d2.be.jfr.dto.StackTrace;

import java.util.LinkedList;
import java.util.List;

public class MonitorStackTraceTreeNode extends StackNode {

    public MonitorStackTraceTreeNode(int label, int count, List<StackNode> children,
        Int2ObjectMap<StackNode> childrenMap) {
        super(label, count, children, childrenMap);
    }

    public static void merge(StackNode treeNode, List<StackTrace.Frame> frames, FramesCollation framesCollation) {
        StackNode node = treeNode;

        // A null frame list leaves the tree unchanged, and an empty list changes nothing either.
        if (frames == null) {
            return;
        }

        for (StackTrace.Frame frame : frames) {
            // The label joins the declaring type name, a dot, the method name and its descriptor,
            // so overloads with different descriptors get separate labels.
            String labelName = frame.getMethod().getType().getName() + "." + frame.getMethod().getName()
                + frame.getMethod().getDescriptor();
            int markNum = framesCollation.createFramesCollation(labelName);
            StackNode sameChild = node.getChildrenMap().get(markNum);
            if (sameChild == null) {
                // A new node starts at count 0 and is raised to 1 just below, so every node on a
                // first-seen path ends at 1.
                sameChild = new MonitorStackTraceTreeNode(markNum, 0, new LinkedList<>(),
                    new Int2ObjectMap<>(StackNode.class));
                node.addChild(sameChild);
            }
            sameChild.setCount(sameChild.getCount() + 1);
            node = sameChild;
        }
    }
}
