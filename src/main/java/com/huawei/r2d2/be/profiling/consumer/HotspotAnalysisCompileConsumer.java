/*
 * Stores compiled-method disassembly from Hotspot messages. Each DisMethodInfo that has
 * instructions is appended to the body file as protobuf bytes, and its offset and length are added
 * to posMap under its method id. When a guardian session is given, kernel method origins go to a
 * KernelMethodDisConsumer on a thread pool. A "lock" file is created at construction. On the end
 * status, the index is saved. Then either the lock file is swapped for a "finish" file or the
 * kernel consumer's finish is called, and the compile listener is removed. writerLock serializes
 * all body and map updates.
 */
package com.huawei.r2d2.be.profiling.consumer;

import com.huawei.r2d2.be.profiling.session.ProfileSession;
import com.huawei.r2d2.be.profiling.utils.DataPositionOutputStream;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.profiler.message.DisMethodInfo;
import com.huawei.thor.profiler.message.Hotspot;
import com.huawei.thor.profiler.message.KernelMethodOrigin;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.util.FileExtUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * The type Hotspot analysis compile consumer.
 */
@Slf4j
public class HotspotAnalysisCompileConsumer extends AbstractHotspotAnalysisConsumer<Hotspot> {
    /**
     * Monitor held while writing the body file, updating posMap and handling the end status.
     */
    private final Object writerLock = new Object();
    /**
     * Stays null when no guardian session is supplied. All kernel handling is then skipped.
     */
    private KernelMethodDisConsumer kernelMethodDisConsumer;

    /**
     * Instantiates a new Hotspot analysis compile consumer.
     *
     * @param jvmId           the jvm id
     * @param hotspotDir      the hotspot dir
     * @param profileSession  the profile session
     * @param guardianSession the guardian session
     */
    public HotspotAnalysisCompileConsumer(String jvmId, String hotspotDir, ProfileSession profileSession,
        GuardianSession guardianSession) {
        super(jvmId, hotspotDir, profileSession, "compile.index", "compile.body");
        createKernelConsumer(jvmId, hotspotDir, guardianSession);
    }

    /**
     * Create kernel consumer.
     *
     * @param jvmId           the jvm id
     * @param hotspotDir      the hotspot dir
     * @param guardianSession the guardian session
     */
    private void createKernelConsumer(String jvmId, String hotspotDir, GuardianSession guardianSession) {
        if (guardianSession != null) {
            kernelMethodDisConsumer = new KernelMethodDisConsumer(jvmId, hotspotDir, guardianSession);
        }
        // This marker file exists while compile data is being processed.
        FileExtUtils.createDirOrFile(path + "lock", false);
    }

    /**
     * Save compile method.
     *
     * @param hotspot the hotspot
     */
    @Override
    public void handleData(Hotspot hotspot) {
        int methodListCount = hotspot.getDisMethodListCount();
        // Kernel work is handed off before the monitor is taken, so it runs concurrently with the
        // body write and may complete after this message's end handling.
        handleKernelMethod(hotspot.getKernelOriginListList(), hotspot.getStatus() == STATUS_END);
        synchronized (writerLock) {
            // The body file is reopened for each message, and the offsets returned by writeBytes
            // locate each record inside it.
            try (DataPositionOutputStream outputStream = new DataPositionOutputStream(new File(bodyPath), true)) {
                writeBodyAndFilledMap(hotspot, methodListCount, outputStream);
                log.debug("save compile method data size:{}", methodListCount);
            } catch (IOException e) {
                log.error("save hotspot data body failed,", e);
            }
            if (hotspot.getStatus() == STATUS_END) {
                this.savePosMap();
                // 所有数据处理完后，删除锁文件，标识日志处理完毕
                if (kernelMethodDisConsumer == null) {
                    FileUtils.deleteFile(path + "lock");
                    FileExtUtils.createDirOrFile(path + "finish", false);
                } else {
                    kernelMethodDisConsumer.finish();
                }
                session.removeListener(
                    ProfileCommand.newBuilder().setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_COMPILE).build());
            }
        }
    }

    private void writeBodyAndFilledMap(Hotspot hotspot, int methodListCount, DataPositionOutputStream dos)
        throws IOException {
        for (int i = 0; i < methodListCount; i++) {
            DisMethodInfo disMethod = hotspot.getDisMethodList(i);
            // Methods with no instructions get no body record and no posMap entry.
            if (disMethod.getInsnListCount() != 0) {
                byte[] buff = disMethod.toByteArray();
                long pos = dos.writeBytes(buff);
                long[] posEntry;
                // With a non-empty class name and an existing entry, a new {offset, length} pair
                // is appended. For example, {0, 120} plus a write at 120 of 80 bytes becomes {0,
                // 120, 120, 80}. Otherwise the entry is replaced by a single pair.
                if (Strings.isNotEmpty(disMethod.getClassName())
                    && (posEntry = posMap.get(disMethod.getMethodId())) != null) {
                    long[] target = Arrays.copyOf(posEntry, posEntry.length + 2);
                    target[target.length - 2] = pos;
                    target[target.length - 1] = buff.length;
                    posMap.put(disMethod.getMethodId(), target);
                } else {
                    posMap.put(disMethod.getMethodId(), new long[] {pos, buff.length});
                }
            }
        }
    }

    private void handleKernelMethod(List<KernelMethodOrigin> kernelOriginListList, boolean isLast) {
        if (this.kernelMethodDisConsumer != null) {
            // One task is submitted per message, and isLast tells the kernel consumer whether this
            // batch was the final one.
            ThorThreadPoolUtils.getInstance()
                .execute(() -> this.kernelMethodDisConsumer.send(kernelOriginListList, isLast));
        }
    }
}
