/*
 * Text-labelled stack tree: merge walks the frames from the root, matching each to a child by its
 * formatted method text and adding the count to each node on the path.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

/**
 * <p>
 * 堆栈树
 * </p>
 */
@Data
@AllArgsConstructor
public class StackTraceTreeNode {
    private String label;

    @JsonIgnore
    @ToString.Exclude
    private String formatFrame;

    @ToString.Exclude
    private int count;

    private List<StackTraceTreeNode> children;

    public static void merge(StackTraceTreeNode treeNode, List<StackTrace.Frame> frames, long count) {
        StackTraceTreeNode node = treeNode;
        for (StackTrace.Frame frame : frames) {
            // Frame text is type name, a space, method name and descriptor, for example
            // "java.lang.Thread run()V".
            String frameDesc = frame.getMethod().getType().getName() + " "
                    + frame.getMethod().getName()
                    + frame.getMethod().getDescriptor();

            StackTraceTreeNode sameChild = null;
            // Children are scanned one by one, so lookup time grows with the number of children.
            for (StackTraceTreeNode child : node.children) {
                if (child.formatFrame.equals(frameDesc)) {
                    sameChild = child;
                    break;
                }
            }
            if (sameChild == null) {
                sameChild = new StackTraceTreeNode(frameDesc, frameDesc, 0, new LinkedList<>());
                node.children.add(sameChild);
            }
            sameChild.count += count;
            // The label is rebuilt on each merge; counts 2 then 3 for the frame above give "5
            // Count - java.lang.Thread run()V".
            sameChild.label = sameChild.count + " Count - " + sameChild.formatFrame;
            node = sameChild;
        }
    }
}
