/*
 * Stores interpreter code disassembly from Hotspot messages. Each InterpreterCodeDis that has
 * instructions is appended to the body file, and its offset and length are recorded under its code
 * as a decimal string. The constructor passes no profile session. The index is rewritten after
 * every handled message, so once one exists on disk, later messages skip writing.
 */
package com.huawei.r2d2.be.profiling.consumer;

import com.huawei.r2d2.be.profiling.utils.DataPositionOutputStream;
import com.huawei.thor.profiler.message.Hotspot;
import com.huawei.thor.profiler.message.InterpreterCodeDis;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.util.FileExtUtils;

import java.io.File;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * The type Hotspot analysis interpreter consumer.
 */
@Slf4j
public class HotspotAnalysisInterpreterConsumer extends AbstractHotspotAnalysisConsumer<Hotspot> {
    /**
     * Monitor held while writing the body file, updating posMap and saving the index.
     */
    private final Object writerLock = new Object();

    /**
     * Instantiates a new Hotspot analysis interpreter consumer.
     *
     * @param jvmId      the jvm id
     * @param hotspotDir the hotspot dir
     */
    public HotspotAnalysisInterpreterConsumer(String jvmId, String hotspotDir) {
        // The base constructor has already deleted any earlier index. So the first message after
        // construction passes the existence check below and is written.
        super(jvmId, hotspotDir, null, "interpreter.index", "interpreter.body");
        createBodyFile();
    }

    /**
     * Save interpreter code.
     *
     * @param hotspot the hotspot
     */
    @Override
    public void handleData(Hotspot hotspot) {
        //标识文件存在，说明已经解析过interpreter 数据了，无需再解析
        if (FileUtils.exists(indexPath)) {
            session.removeListener(
                ProfileCommand.newBuilder().setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_INTERPRETER).build());
            // No body data is written for this message.
            return;
        }
        synchronized (writerLock) {
            try (DataPositionOutputStream outputStream = new DataPositionOutputStream(new File(bodyPath), true)) {
                writeBodyAndFilledMap(hotspot, outputStream);
                log.debug("save interpreter method data size:{}", hotspot.getInterpreterCodeCount());
            } catch (IOException e) {
                log.error("save hotspot data body failed,", e);
            }
            // The index is saved after every message, not only on an end status. This makes the
            // index file the marker checked at the top of the method.
            this.savePosMap();
        }
    }

    private void writeBodyAndFilledMap(Hotspot hotspot, DataPositionOutputStream dos) throws IOException {
        for (int i = 0; i < hotspot.getInterpreterCodeCount(); i++) {
            InterpreterCodeDis code = hotspot.getInterpreterCode(i);
            if (code.getInsnListCount() != 0) {
                byte[] buff = code.toByteArray();
                long pos = dos.writeBytes(buff);
                // The key is the integer code as text, so 42 becomes "42". A later record with the
                // same code replaces the earlier pair.
                posMap.put(Integer.toString(code.getCode()), new long[] {pos, buff.length});
            }
        }
    }

    /**
     * Create body file.
     */
    private void createBodyFile() {
        FileExtUtils.createDirOrFile(this.bodyPath, false);
    }
}
