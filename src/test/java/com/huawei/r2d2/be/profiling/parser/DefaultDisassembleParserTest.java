/*
 * Writes one kernel method's disassembly into a temporary JVM folder and then parses it as method
 * type 3 at page 0 with a HotPageParam. The folder holds a kernel.body file with the serialized
 * DisMethodInfo, a kernel.index file with a Java-serialized map from method id to offset and
 * length, and a finish marker. The param's address map gives the sample count for each hex
 * address.
 */
package com.huawei.r2d2.be.profiling.parser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.huawei.r2d2.be.server.dto.hotspot.DisassembleInfo;
import com.huawei.r2d2.be.server.dto.hotspot.HotPageParam;
import com.huawei.r2d2.be.server.dto.hotspot.Instruction;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.thor.profiler.message.DisMethodInfo;
import com.huawei.thor.profiler.message.InstructionInfo;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A kernel method's disassembly read page by page, as the hotspot service reads it.
 */
class DefaultDisassembleParserTest {
    @TempDir
    Path jvmDir;

    /**
     * The hot percentages are shares of all samples within the method, its first and last
     * instruction included.
     */
    @Test
    void hotShareCountsTheFirstAndLastInstruction() throws IOException {
        writeKernelMethod(InstructionInfo.newBuilder().setAddress(0x10).setMnemonic("push").setOpStr("rbp"),
            InstructionInfo.newBuilder().setAddress(0x14).setMnemonic("nop").setOpStr(""),
            InstructionInfo.newBuilder().setAddress(0x18).setMnemonic("ret").setOpStr(""));
        HotPageParam param = new HotPageParam();
        // There are 10 samples in all, 5 at the first instruction and 5 at the last.
        param.setAddressMap(Map.of("0x10", 5, "0x18", 5));

        DisassembleInfo info = AbstractDisassembleParser.createParser(jvmDir + File.separator, "m1", 3, 0, param)
            .parse();

        // Each hot instruction gets 5 of 10, shown as "5 (50%)"; the unsampled nop has no hot
        // value.
        assertThat(info.getMembers()).extracting(Instruction::getHot).containsExactly("5 (50%)", null, "5 (50%)");
    }

    /**
     * A hot address that starts no instruction of the method is reported as not found rather than
     * searched for without end.
     */
    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void nextHotAddressBetweenInstructionsIsNotFound() throws IOException {
        // The hot address 0x15 lies between the two instructions at 0x10 and 0x20.
        writeKernelMethod(InstructionInfo.newBuilder().setAddress(0x10).setMnemonic("push").setOpStr("rbp"),
            InstructionInfo.newBuilder().setAddress(0x20).setMnemonic("ret").setOpStr(""));
        HotPageParam param = new HotPageParam();
        param.setAddressMap(Map.of("0x15", 1));
        param.setCurrentInsn("0x10");
        // Asks for the next hot address after the current instruction 0x10.
        param.setNext(true);

        AbstractDisassembleParser<DisassembleInfo> parser =
            AbstractDisassembleParser.createParser(jvmDir + File.separator, "m1", 3, 0, param);

        // The parser throws instead of returning or looping; the separate-thread timeout fails the
        // test if parse never returns.
        assertThatThrownBy(parser::parse).isInstanceOf(ResourceNotFoundException.class);
    }

    private void writeKernelMethod(InstructionInfo.Builder... instructions) throws IOException {
        DisMethodInfo.Builder method = DisMethodInfo.newBuilder().setMethodId("m1").setClassName("kernel")
            .setMethodName("copy");
        for (InstructionInfo.Builder instruction : instructions) {
            method.addInsnList(instruction);
        }
        byte[] body = method.build().toByteArray();
        Files.write(jvmDir.resolve("kernel.body"), body);
        // The single entry spans the whole body: offset 0 and length body.length.
        HashMap<String, long[]> index = new HashMap<>(Map.of("m1", new long[] {0, body.length}));
        try (OutputStream out = Files.newOutputStream(jvmDir.resolve("kernel.index"));
             ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(index);
        }
        // The finish marker in the JVM folder marks the disassembly as complete, as in the
        // bytecode test.
        Files.createFile(jvmDir.resolve("finish"));
    }
}
