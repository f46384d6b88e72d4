package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@ToString
public class MethodStackTraceTreeNode extends BasicDto implements PersistentHelper {
    @Serial
    private static final long serialVersionUID = -6821712151762758849L;
    @JsonProperty("n")
    private String name;
    @JsonProperty("d")
    private Map<String, String> data;
    @JsonProperty("v")
    private int value;
    @JsonProperty("e")
    private boolean isExpand;
    @JsonIgnore
    private Map<String, MethodStackTraceTreeNode> childrenMap;
    @JsonProperty("c")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<MethodStackTraceTreeNode> children;

    /**
     * 将实体 frames 转化为 MethodStackTraceTreeNode 结构
     *
     * @param treeNode 收集火焰图数据节点
     * @param frames   实体数据
     * @param value    实体值
     * @param context  帮助类
     */
    public static void merge(MethodStackTraceTreeNode treeNode, List<StackTrace.Frame> frames, long value,
        FireGraphContext context) {
        // Merge record into tree structure
        MethodStackTraceTreeNode node = treeNode;
        // Frames are merged in list order, so the first frame becomes a direct child of treeNode.
        for (StackTrace.Frame frame : frames) {
            node = mergeSameNode(value, node, frame, context);
        }
        // The root's data is replaced with the whole key-to-name table after every merge.
        treeNode.setData(context.data);
    }

    /**
     * 将实体 frames 转化为 MethodStackTraceTreeNode 结构
     *
     * @param fireTrace 收集火焰图数据节点
     * @param frames    实体数据
     * @param value     实体值
     * @param context   帮助类
     */
    public static void calculateFireGraph(MethodStackTraceTreeNode fireTrace, List<StackTrace.Frame> frames,
        long value, FireGraphContext context) {
        // Merge record into tree structure, from the last frame to the first
        MethodStackTraceTreeNode node = fireTrace;
        // Walks the frames backwards, so the last frame sits directly under fireTrace.
        for (int i = frames.size() - 1; i >= 0; i--) {
            StackTrace.Frame frame = frames.get(i);
            node = mergeSameNode(value, node, frame, context);
        }
    }

    private static MethodStackTraceTreeNode mergeSameNode(long value, MethodStackTraceTreeNode node,
        StackTrace.Frame frame, FireGraphContext context) {
        // A frame without a method is skipped, and the next frame attaches to the same parent.
        if (frame.getMethod() == null) {
            return node;
        }
        // check whether stack frame exists on children, else create child node
        String nodeName = frame.getMethod().getType().getName() + "."
            + frame.getMethod().getName() + frame.getMethod().getDescriptor();
        String shortName = getShortName(nodeName, context);
        // childrenMap and children must stay in step. The map finds an existing child, and the
        // list is what gets serialized.
        MethodStackTraceTreeNode sameChild = node.getChildrenMap().get(shortName);
        if (sameChild == null) {
            sameChild = new MethodStackTraceTreeNode(shortName, new HashMap<>(),
                0, true, new HashMap<>(), new LinkedList<>());
            node.getChildrenMap().put(shortName, sameChild);
            node.getChildren().add(sameChild);
        }
        // Every node on the path gains the record's value, so a parent's value covers its
        // children's.
        sameChild.setValue((int) (sameChild.getValue() + value));
        return sameChild;
    }

    private static String getShortName(String methodName, FireGraphContext context) {
        String key = null;
        // dataKey and dataValue are parallel lists, with a name's key at the same index. The first
        // new name gets "d-1" ("d-0" is the root) and the next "d-2". Repeated names reuse their key.
        if (!context.dataValue.contains(methodName)) {
            key = "d-" + context.count++;
            context.data.put(key, methodName);
            context.dataKey.add(key);
            context.dataValue.add(methodName);
        } else {
            key = context.dataKey.get(context.dataValue.indexOf(methodName));
        }
        return key;
    }
}
