/*
 * Drives HotspotAnalysisByteCodeConsumer with the agent's ByteCodeInfo messages and reads its
 * output back through AbstractDisassembleParser, pointed at the j1 folder under a temporary
 * hotspot directory. A status 1 message carries one class's bytes and the methods to read from
 * them. A status 2 message ends the analysis, after which the consumer must detach from the mocked
 * session. The parsed DisassembleInfo tells whether a method's bytecode is finished and which
 * instructions it lists.
 */
package com.huawei.r2d2.be.profiling.consumer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.google.protobuf.ByteString;
import com.huawei.r2d2.be.profiling.parser.AbstractDisassembleParser;
import com.huawei.r2d2.be.profiling.session.ProfileSession;
import com.huawei.r2d2.be.server.dto.hotspot.DisassembleInfo;
import com.huawei.r2d2.be.server.dto.hotspot.JavaByteCodes;
import com.huawei.thor.profiler.message.ByteCodeInfo;
import com.huawei.thor.profiler.message.MethodInfo;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bytecode view of a hotspot analysis: the class bytes the agent sends are decompiled per
 * method into the JVM's hotspot folder and read back by the method's id.
 */
class HotspotAnalysisByteCodeConsumerTest {
    @TempDir
    Path hotspot;

    /**
     * The mocked session is only checked for the listener removal that the end marker triggers.
     */
    private final ProfileSession session = mock(ProfileSession.class);

    @Test
    void bytecodesOfASentMethodAreReadBackByItsId() throws IOException {
        HotspotAnalysisByteCodeConsumer consumer = new HotspotAnalysisByteCodeConsumer("j1", hotspot.toString(), session);
        consumer.accept(ByteCodeInfo.newBuilder().setClassName(Sample.class.getName()).setStatus(1)
                .setByteCodes(ByteString.copyFrom(classBytes(Sample.class)))
                .addMethodInfos(MethodInfo.newBuilder().setMethodId("7").setMethodName("twice").setMethodSignature("(I)I"))
                .addMethodInfos(MethodInfo.newBuilder().setMethodId("8").setMethodName("absent").setMethodSignature("()V"))
                .addMethodInfos(MethodInfo.newBuilder().setMethodId("10").setMethodName("unsignedShifts")
                        .setMethodSignature("(JI)J"))
                .build());
        // the end marker writes the index and detaches the listener
        consumer.accept(ByteCodeInfo.newBuilder().setStatus(2).build());
        // Mockito matches the removed command by protobuf equality, so the command must carry this
        // type and nothing else.
        verify(session).removeListener(
                ProfileCommand.newBuilder().setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_BYTECODE).build());

        // Method type 1 reads the bytecode of method id 7, twice(int).
        DisassembleInfo view = parse("7", 1);

        assertThat(view.isByteCodeFinished()).isTrue();
        assertThat(view.getJavaByteCodes()).extracting(JavaByteCodes::getMnemonic)
                .containsExactly("iload_0", "iconst_2", "imul", "ireturn");
        // The line numbers come back as strings and equal the bytecode offsets 0 to 3 here,
        // because each of the four opcodes is one byte long.
        assertThat(view.getJavaByteCodes()).extracting(JavaByteCodes::getLineNumber)
                .containsExactly("0", "1", "2", "3");
        // inlined frames (type 2) read the same bytecode
        assertThat(parse("7", 2).getJavaByteCodes()).hasSize(4);
        // >>> is an unsigned shift right, as javap names it
        assertThat(parse("10", 1).getJavaByteCodes()).extracting(JavaByteCodes::getMnemonic)
                .contains("lushr", "iushr");
    }

    @Test
    void methodNotYetSentIsUnfinishedUntilTheAnalysisEnds() throws IOException {
        HotspotAnalysisByteCodeConsumer consumer = new HotspotAnalysisByteCodeConsumer("j1", hotspot.toString(), session);
        // Only the end marker is sent, so method 9 never receives bytecode.
        consumer.accept(ByteCodeInfo.newBuilder().setStatus(2).build());

        // The status 2 message alone leaves method 9 unfinished. Files.createFile throws if the
        // file already exists, so the consumer has not written the finish marker itself.
        assertThat(parse("9", 1).isByteCodeFinished()).isFalse();
        Files.createFile(hotspot.resolve("j1").resolve("finish"));
        DisassembleInfo finished = parse("9", 1);
        assertThat(finished.isByteCodeFinished()).isTrue();
        // With the finish marker present but no bytecode written for method 9, the view is
        // finished yet holds no bytecode list at all.
        assertThat(finished.getJavaByteCodes()).isNull();
    }

    private DisassembleInfo parse(String methodId, int methodType) {
        // Passes the j1 folder with a trailing separator, page 0 and no page parameters.
        return AbstractDisassembleParser.createParser(hotspot.resolve("j1") + File.separator, methodId, methodType,
                0, null).parse();
    }

    private static byte[] classBytes(Class<?> type) throws IOException {
        // For the nested Sample the name ends in "HotspotAnalysisByteCodeConsumerTest$Sample", so
        // the resource is "HotspotAnalysisByteCodeConsumerTest$Sample.class", resolved relative to
        // Sample's own package.
        try (InputStream in = type.getResourceAsStream(type.getName().substring(type.getName().lastIndexOf('.') + 1) + ".class")) {
            return in.readAllBytes();
        }
    }

    /**
     * The class whose bytes the test sends.
     */
    static final class Sample {
        private Sample() {
        }

        static int twice(int value) {
            return value * 2;
        }

        static long unsignedShifts(long value, int count) {
            // The long shift compiles to lushr and the int shift to iushr, which the test for
            // method 10 expects.
            return (value >>> count) + (count >>> 1);
        }
    }
}
