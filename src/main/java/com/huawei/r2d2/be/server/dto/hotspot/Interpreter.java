/*
 * Extends the paging collection with Instruction members, so the template code of one byte code
 * arrives a page at a time; equality and toString include the paging fields.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import com.huawei.r2d2.be.server.dto.ResourceCollection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * One page of the interpreter template code of a byte code instruction.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Interpreter extends ResourceCollection<Instruction> {
    private String byteCode;

    private int code;

    private boolean isFinished;
}
