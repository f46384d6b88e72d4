/*
 * Decodes the class bytecode carried in ByteCodeInfo messages with an ASM ClassReader into a list
 * of JavaByteCodes per requested method. Each list is appended to the body file as UTF-8 JSON, and
 * its offset and byte length are recorded in posMap under the method id. A ReentrantLock makes
 * each handleData call run alone, so body writes and map updates from different calls don't
 * interleave. When a message carries the end status, the index is saved and the bytecode transport
 * listener is removed from the session.
 */
package com.huawei.r2d2.be.profiling.consumer;

import com.huawei.r2d2.be.profiling.asm.visitor.ByteCodeClassVisitor;
import com.huawei.r2d2.be.profiling.asm.visitor.ByteCodeMethodVisitor;
import com.huawei.r2d2.be.profiling.session.ProfileSession;
import com.huawei.r2d2.be.profiling.utils.DataPositionOutputStream;
import com.huawei.r2d2.be.server.dto.hotspot.JavaByteCodes;
import com.huawei.r2d2.be.server.util.JsonUtil;
import com.huawei.thor.profiler.message.ByteCodeInfo;
import com.huawei.thor.profiler.message.MethodInfo;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.objectweb.asm.ClassReader;

/**
 * The type Hotspot analysis byte code consumer.
 */
@Slf4j
public class HotspotAnalysisByteCodeConsumer extends AbstractHotspotAnalysisConsumer<ByteCodeInfo> {
    /**
     * Guards the body file and posMap across concurrent accept calls.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Instantiates a new Hotspot analysis byte code consumer.
     *
     * @param jvmId      the jvm id
     * @param hotspotDir the hotspot dir
     * @param session    the session
     */
    public HotspotAnalysisByteCodeConsumer(String jvmId, String hotspotDir, ProfileSession session) {
        super(jvmId, hotspotDir, session, "bytecode.index", "bytecode.body");
    }

    /**
     * Save byte code.
     *
     * @param byteCodeInfo the byte code info
     */
    @Override
    public void handleData(ByteCodeInfo byteCodeInfo) {
        lock.lock();
        try {
            saveByteCode(byteCodeInfo);
        } finally {
            lock.unlock();
        }
    }

    private void saveByteCode(ByteCodeInfo byteCodeInfo) {
        // A message without methods writes nothing but still reaches the end-status check below.
        // That way an empty final message still saves the index.
        if (!byteCodeInfo.getMethodInfosList().isEmpty()) {
            try (DataPositionOutputStream outputStream = new DataPositionOutputStream(new File(bodyPath), true)) {
                this.saveByteCode(byteCodeInfo, outputStream);
            } catch (IOException | IllegalArgumentException ex) {
                log.error("save hotspot data body failed, className : {}, cause :{}",
                    byteCodeInfo.getClassName(), ex.getMessage());
            }
        }
        // Runs after the body write, so the saved index includes this message's methods.
        if (byteCodeInfo.getStatus() == STATUS_END) {
            savePosMap();
            session.removeListener(
                ProfileCommand.newBuilder().setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_BYTECODE).build());
        }
    }

    private void saveByteCode(ByteCodeInfo byteCodeInfo, DataPositionOutputStream outputStream) throws IOException,
        IllegalArgumentException {
        List<MethodInfo> methodInfos = byteCodeInfo.getMethodInfosList();
        // Methods already present in posMap are not decoded again, including those loaded from an
        // earlier index. For example, if ids A and B arrive and A is already mapped, only B is
        // passed to the visitor.
        methodInfos = methodInfos.stream().filter(methodInfo -> !posMap.containsKey(methodInfo.getMethodId()))
            .collect(Collectors.toList());
        Map<String, List<JavaByteCodes>> byteCodeDecompileMap =
            getByteCodeDecompile(byteCodeInfo.getByteCodes().toByteArray(), methodInfos, byteCodeInfo.getClassName());
        for (Map.Entry<String, List<JavaByteCodes>> entry : byteCodeDecompileMap.entrySet()) {
            // The recorded length is the UTF-8 byte count, not the character count. A non-ASCII
            // character such as "é" counts as two bytes.
            byte[] buff = JsonUtil.toJson(entry.getValue()).getBytes(StandardCharsets.UTF_8);
            long pos = outputStream.writeBytes(buff);
            // The entry is {offset returned by writeBytes, byte length}, the pair a reader needs
            // to seek and read this record.
            posMap.put(entry.getKey(), new long[]{pos, buff.length});
        }
    }

    private Map<String, List<JavaByteCodes>> getByteCodeDecompile(byte[] byteCode, List<MethodInfo> methodInfos,
        String className) {
        ClassReader classReader = new ClassReader(byteCode);
        ByteCodeClassVisitor classVisitor = new ByteCodeClassVisitor(methodInfos, classReader);
        // Flags 0 means no parsing options are set, so the visitor sees every attribute of the
        // class.
        classReader.accept(classVisitor, 0);
        // Whatever getMethodInfos still holds after the walk is logged as unmatched, and no body
        // record is written for it.
        classVisitor.getMethodInfos().forEach(info ->
            log.warn("fail to match method, className :{}, methodName :{}, methodSignature :{}", className,
                info.getMethodName(), info.getMethodSignature()));
        List<ByteCodeMethodVisitor> methodVisitors = classVisitor.getMethodVisitors();
        // The result map is keyed by each method visitor's method id. These keys become the posMap
        // keys.
        return methodVisitors.stream()
            .collect(Collectors.toMap(ByteCodeMethodVisitor::getMethodId, ByteCodeMethodVisitor::getJavaByteCodesList));
    }
}
