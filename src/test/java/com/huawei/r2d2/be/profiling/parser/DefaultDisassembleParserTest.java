package com.huawei.r2d2.be.profiling.parser;

import static org.assertj.core.api.Assertions.assertThat;

import com.huawei.r2d2.be.server.dto.hotspot.DisassembleInfo;
import com.huawei.r2d2.be.server.dto.hotspot.HotPageParam;
import com.huawei.r2d2.be.server.dto.hotspot.Instruction;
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
        DisMethodInfo method = DisMethodInfo.newBuilder().setMethodId("m1").setClassName("kernel")
            .setMethodName("copy")
            .addInsnList(InstructionInfo.newBuilder().setAddress(0x10).setMnemonic("push").setOpStr("rbp"))
            .addInsnList(InstructionInfo.newBuilder().setAddress(0x14).setMnemonic("nop").setOpStr(""))
            .addInsnList(InstructionInfo.newBuilder().setAddress(0x18).setMnemonic("ret").setOpStr(""))
            .build();
        byte[] body = method.toByteArray();
        Files.write(jvmDir.resolve("kernel.body"), body);
        HashMap<String, long[]> index = new HashMap<>(Map.of("m1", new long[] {0, body.length}));
        try (OutputStream out = Files.newOutputStream(jvmDir.resolve("kernel.index"));
             ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(index);
        }
        Files.createFile(jvmDir.resolve("finish"));
        HotPageParam param = new HotPageParam();
        param.setAddressMap(Map.of("0x10", 5, "0x18", 5));

        DisassembleInfo info = AbstractDisassembleParser.createParser(jvmDir + File.separator, "m1", 3, 0, param)
            .parse();

        assertThat(info.getMembers()).extracting(Instruction::getHot).containsExactly("5 (50%)", null, "5 (50%)");
    }
}
