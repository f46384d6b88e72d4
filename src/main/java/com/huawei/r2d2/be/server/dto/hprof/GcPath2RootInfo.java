package com.huawei.r2d2.be.server.dto.hprof;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * GcPath2RootInfo
 */

@Data
@EqualsAndHashCode(callSuper = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GcPath2RootInfo extends HeapDumpInfo {
    /**
     * shallowHeap
     */
    private Long shallowHeap;

    /**
     * retainedHeap
     */
    private Long retainedHeap;

    /**
     * isNeedOpen
     */
    private boolean isNeedOpen;

    /**
     * child nodes
     */
    private List<GcPath2RootInfo> childList;

    /**
     * The ID of the preceding object
     */
    @Transient
    private int preId;


    /**
     * Obtain the child node based on id.
     *
     * @param id id
     * @return Child node
     */
    public GcPath2RootInfo getChildNode(int id) {
        GcPath2RootInfo gcPath2RootInfo = null;
        if (Objects.nonNull(childList)) {
            for (GcPath2RootInfo node : childList) {
                // Linear scan where the first child with a matching id wins. Only
                // getAndAddByNotExist adds through this class, and it adds only on a miss, so ids
                // stay unique that way.
                if (node.getId() == id) {
                    gcPath2RootInfo = node;
                    break;
                }
            }
        } else {
            // Created here when absent so that getAndAddByNotExist can add to childList right
            // after this call without a null check.
            childList = new ArrayList<>();
        }
        return gcPath2RootInfo;
    }

    /**
     * Add the child node based on the id if it is not exist.
     *
     * @param id id
     * @return Child node
     */
    public GcPath2RootInfo getAndAddByNotExist(int id) {
        // 在childList中根据id查询对应的节点
        GcPath2RootInfo node = this.getChildNode(id);
        if (Objects.isNull(node)) {
            // A built node starts with null heap sizes and childList, and isNeedOpen false.
            node = builder().build();
            node.setId(id);
            this.childList.add(node);
        }
        return node;
    }
}
