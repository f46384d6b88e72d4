/*
 * Extends the paging collection with Instruction members, so one page of machine code travels in
 * members along with its totals, while the fields here describe the method, its byte code lines
 * and its compiled versions. Equality, hashing and toString include the inherited paging fields.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import com.huawei.r2d2.be.server.dto.ResourceCollection;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Disassembly of a compiled method: the method, one page of machine instructions, the Java byte
 * codes and the compiled versions there are.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DisassembleInfo extends ResourceCollection<Instruction> {
    private String className;

    private String methodId;

    private String methodName;

    private String methodSignature;

    private String source;

    private List<Instruction> instructionList;

    private List<JavaByteCodes> javaByteCodes;

    private int currentVersion;

    private List<Integer> versionList;

    private boolean isByteCodeFinished;

    private boolean isDisassemblyFinished;
}
