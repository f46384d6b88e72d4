/*
 * Handles the KERNEL_METHOD_DISASSEMBLE command. The raw code bytes of each kernel method origin
 * are written to a temporary file and disassembled by objdump at the origin's address, and the
 * tab-separated listing is parsed line by line into instructions. The per-origin results go into
 * one EnablerResponse, sent over the given WireIo as SUCCESS or FAILED as a whole. The class is a
 * stateless singleton created on first use, so concurrent calls share only the compiled patterns.
 */
package com.huawei.thor.guardian.jni;

import com.huawei.thor.guardian.cmd.CmdExecutor;
import com.huawei.thor.guardian.cmd.CmdResponse;
import com.huawei.thor.guardian.message.DisMethodInfos;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerError;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.EnablerResponseCode;
import com.huawei.thor.profiler.message.DisMethodInfo;
import com.huawei.thor.profiler.message.InstructionInfo;
import com.huawei.thor.profiler.message.KernelMethodOrigin;
import com.huawei.thor.profiler.wire.WireIo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Disassembles the machine code of kernel methods met during a hotspot analysis, with the host's
 * objdump, and sends the instructions back to the server.
 */
@Slf4j
public final class Disassembler {
    /**
     * An objdump line: address, code bytes, then the instruction, tab separated.
     */
    private static final Pattern INSTRUCTION = Pattern.compile(
            "^\\s*(?<address>[0-9a-fA-F]+):\\t[0-9a-fA-F ]+\\t(?<mnemonic>\\S+)\\s*(?<operands>.*)$");

    /**
     * Splits at the first comment marker only, so x86 operands 0x10(%rip),%rax # 0x2000 give opStr
     * 0x10(%rip),%rax and comment 0x2000.
     */
    private static final Pattern COMMENT = Pattern.compile("\\s*(//|#|;)\\s*");

    private Disassembler() {
    }

    public static Disassembler getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Answers the KERNEL_METHOD_DISASSEMBLE command with one method info per origin. A failure
     * answers FAILED with its message.
     */
    public void sendDisMethodInfos(EnablerCommand command, String cid, String gid, WireIo wireIo) {
        // Starts as SUCCESS, and only an IOException switches it to FAILED; any other exception
        // propagates and nothing is sent.
        EnablerResponse.Builder builder = EnablerResponse.newBuilder()
                .setCid(cid)
                .setGid(gid)
                .setType(EnablerCommandType.KERNEL_METHOD_DISASSEMBLE)
                .setCode(EnablerResponseCode.SUCCESS);
        try {
            DisMethodInfos.Builder infos = DisMethodInfos.newBuilder();
            // One failing origin fails the whole response, and infos already built for earlier
            // origins are dropped.
            for (KernelMethodOrigin origin : command.getOrigins().getOriginListList()) {
                infos.addDisMethodList(disassemble(origin));
            }
            builder.setDisMethodInfos(infos);
        } catch (IOException e) {
            log.warn("failed to disassemble kernel methods. e.getMessage() : {}", e.getMessage());
            builder.setCode(EnablerResponseCode.FAILED)
                    .setError(EnablerError.newBuilder().setMessage("kernel method disassembly failed: " + e.getMessage()));
        }
        // A send failure is only logged; the callback receives the exception.
        wireIo.sendMessage(builder.build(), ex -> log.warn("failed to send kernel method disassembly response.", ex));
    }

    private DisMethodInfo disassemble(KernelMethodOrigin origin) throws IOException {
        DisMethodInfo.Builder info = DisMethodInfo.newBuilder()
                .setMethodId(origin.getMethodId())
                .setAddress(origin.getAddress());
        // An origin without code still gets an entry with its id and address, so the response
        // keeps one entry per origin.
        if (origin.getCode().isEmpty()) {
            return info.build();
        }
        // objdump reads the bytes from a fresh temp file per origin; the finally block deletes the
        // file even when objdump fails.
        Path code = Files.createTempFile("thor_kernel_code", ".bin");
        try {
            Files.write(code, origin.getCode().toByteArray());
            // --adjust-vma makes the printed addresses start at the method's real address, so
            // address 0xffff0010 prints the first instruction at ffff0010 instead of 0; an address
            // that cannot be parsed adjusts to 0x0.
            Optional<CmdResponse> response = CmdExecutor.executeCommandNoUsedThreadPool(Arrays.asList("objdump", "-D",
                    "-b", "binary", "-m", machine(), "--adjust-vma=0x" + Long.toHexString(parseAddress(origin.getAddress())),
                    code.toString()));
            // No response or a nonzero exit becomes an IOException carrying objdump's error text,
            // and that fails the whole command.
            if (response.isEmpty() || response.get().getExit() != 0) {
                throw new IOException(response.map(CmdResponse::getError).orElse("objdump cannot be run"));
            }
            // Lines that do not match INSTRUCTION, such as objdump's headers, are skipped.
            for (String line : response.get().getResult().split("\\R")) {
                Matcher matcher = INSTRUCTION.matcher(line);
                if (matcher.matches()) {
                    info.addInsnList(toInstruction(matcher));
                }
            }
            return info.build();
        } finally {
            Files.deleteIfExists(code);
        }
    }

    private static InstructionInfo toInstruction(Matcher matcher) {
        InstructionInfo.Builder instruction = InstructionInfo.newBuilder()
                .setAddress(parseAddress(matcher.group("address")))
                .setMnemonic(matcher.group("mnemonic"));
        String[] operands = COMMENT.split(matcher.group("operands").trim(), 2);
        instruction.setOpStr(operands[0].trim());
        // Blank comment text adds no comment entry.
        if (operands.length > 1 && !operands[1].isBlank()) {
            instruction.addComments(operands[1].trim());
        }
        return instruction.build();
    }

    /**
     * Accepts hex in any case, with or without 0x; null, empty or non-hex text gives 0.
     * parseUnsignedLong takes all 64 bits, so ffff800000001000 becomes a negative long, and
     * Long.toHexString prints it back unchanged.
     */
    private static long parseAddress(String address) {
        String hex = address == null ? "" : address.trim().toLowerCase(Locale.ENGLISH);
        if (hex.startsWith("0x")) {
            hex = hex.substring(2);
        }
        try {
            return Long.parseUnsignedLong(hex, 16);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Maps the JVM's os.arch to an objdump machine name: aarch64 selects aarch64, and every other
     * value, including an empty property, selects x86-64.
     */
    private static String machine() {
        String arch = System.getProperty("os.arch", "");
        return "aarch64".equals(arch) ? "aarch64" : "i386:x86-64";
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * guarantees a single instance across threads.
     */
    private static class Holder {
        private static final Disassembler INSTANCE = new Disassembler();
    }
}
