/*
 * Built through the Lombok builder; relation and javaByteCodesIndex link each instruction to other
 * pages and to its byte code line.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One disassembled machine instruction of a page.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Instruction {
    private String address;

    private String mnemonic;

    private String opStr;

    private List<String> comments;

    /**
     * Hot samples of the instruction with its share, e.g. "12 (3.40%)".
     */
    private String hot;

    /**
     * Lombok names the accessors isSelect() and setSelect(), so JSON sees the property as select.
     */
    private boolean isSelect;

    /**
     * Java byte code line the instruction belongs to.
     */
    private Long javaByteCodesIndex;

    /**
     * Addresses the operands refer to, with the page each is found on.
     */
    private Map<String, Integer> relation;
}
