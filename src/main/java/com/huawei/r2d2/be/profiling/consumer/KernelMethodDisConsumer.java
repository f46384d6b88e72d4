/*
 * Sends batches of kernel method origins to a guardian session for disassembly, appends each
 * returned method's bytes to the body file and records their position and length by method id.
 * Sent requests and replies are counted. Once the last batch has been flagged and every request
 * has a reply, the position map is saved. The code then waits for finish() and replaces the lock
 * marker with a finish marker.
 */
package com.huawei.r2d2.be.profiling.consumer;

import com.huawei.r2d2.be.profiling.utils.DataPositionOutputStream;
import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.guardian.message.DisMethodInfos;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerError;
import com.huawei.thor.guardian.message.EnablerResponseCode;
import com.huawei.thor.guardian.message.KernelMethodOrigins;
import com.huawei.thor.profiler.message.DisMethodInfo;
import com.huawei.thor.profiler.message.KernelMethodOrigin;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.util.FileExtUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * @Description: Kernel方法反汇编请求发送、数据保存
 */
@Slf4j
public class KernelMethodDisConsumer extends AbstractHotspotAnalysisConsumer<DisMethodInfos> {

    /**
     * Serializes appends to the body file together with the position entries they produce.
     */
    private final Object writerLock = new Object();

    private final GuardianSession session;

    private final AtomicInteger sendCount = new AtomicInteger(0);

    private final AtomicInteger receiveCount = new AtomicInteger(0);

    /**
     * Latched: once any send passes true, it stays true.
     */
    private volatile boolean isLast = false;

    private volatile boolean isFinish = false;

    public KernelMethodDisConsumer(String jvmId, String hotspotDir, GuardianSession session) {
        super(jvmId, hotspotDir, null, "kernel.index",
                "kernel.body");
        this.session = session;
    }

    public void send(List<KernelMethodOrigin> originList, boolean isLast) {
        if (originList != null && originList.size() > 0) {
            sendCount.incrementAndGet();
            // Counted before the request goes out, so savePosMap never sees equal counts while
            // this request is pending.
            if (!this.isLast) {
                this.isLast = isLast;
            }
            session.execute(
                    EnablerCommand.newBuilder().setType(EnablerCommandType.KERNEL_METHOD_DISASSEMBLE)
                            .setOrigins(KernelMethodOrigins.newBuilder().addAllOriginList(originList).build()).build(),
                    response -> {
                        // Counted on every outcome (success, error code or exception) so the two
                        // counts can meet; the error paths call savePosMap themselves because no
                        // data arrives.
                        receiveCount.incrementAndGet();
                        log.debug("transport kernel analysis message. response : {}", response);
                        if (EnablerResponseCode.SUCCESS.equals(response.getCode())) {
                            accept(response.getDisMethodInfos());
                        } else {
                            EnablerError error = response.getError();
                            log.error("execute kernel on guardian . reason: {}", error.getMessage());
                            savePosMap();
                        }
                    },
                    ex -> {
                        receiveCount.incrementAndGet();
                        log.error("send kernel on guardian . reason: ", ex);
                        savePosMap();
                    });
        } else {
            // An empty batch sends nothing but can still complete the run, e.g. send(empty, true)
            // after all earlier replies have arrived.
            if (!this.isLast) {
                this.isLast = isLast;
            }
            savePosMap();
        }
    }

    public void finish() {
        isFinish = true;
    }

    @Override
    public void handleData(DisMethodInfos disMethodInfos) {
        synchronized (writerLock) {
            try (DataPositionOutputStream outputStream = new DataPositionOutputStream(new File(bodyPath), true)) {
                for (int i = 0; i < disMethodInfos.getDisMethodListCount(); i++) {
                    DisMethodInfo disMethod = disMethodInfos.getDisMethodList(i);
                    byte[] buff = disMethod.toByteArray();
                    // writeBytes returns the offset where the bytes begin, and the entry stores
                    // that offset and the length, e.g. 120 bytes written at 4000 give {4000, 120}.
                    long pos = outputStream.writeBytes(buff);
                    posMap.put(disMethod.getMethodId(), new long[]{pos, buff.length});
                }
                log.debug("save kernel data:{}", disMethodInfos.getDisMethodListCount());
            } catch (IOException e) {
                log.error("save kernel data body failed,", e);
            }
            // Runs after the stream has closed, so the body bytes are written before any final
            // save.
            savePosMap();
        }
    }

    @Override
    synchronized void savePosMap() {
        // Does nothing until the last batch is flagged and every sent request has a reply. The
        // caller then holds this object's lock and polls every 500 ms until finish() is called,
        // then deletes the lock marker and creates the finish marker under path.
        if (isLast && sendCount.get() == receiveCount.get()) {
            super.savePosMap();
            while (!isFinish) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            FileUtils.deleteFile(path + "lock");
            FileExtUtils.createDirOrFile(path + "finish", false);
        }
    }
}
