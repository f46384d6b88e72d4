/*
 * Adds hot-sample and selection fields to the common paging request; equality, hashing and
 * toString include the inherited paging fields, so two requests differing only in page differ.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import com.huawei.r2d2.be.server.dto.PageParam;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Paging request of the disassembly pages: the hot samples per instruction address, the selected
 * instruction and whether the page after it is asked for.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HotPageParam extends PageParam {
    /**
     * Samples per instruction address, keyed by hex address such as "0x7f3a".
     */
    private Map<String, Integer> addressMap;

    /**
     * Address of the selected instruction.
     */
    private String currentInsn;

    /**
     * A primitive flag, so a request that leaves it out reads as false.
     */
    private boolean next;
}
