/*
 * Declares a callback that receives a CompressInfo record, built through Lombok's builder with
 * generated accessors, together with a CountDownLatch.
 */
package com.huawei.thor.guardian.monitor;

import java.util.concurrent.CountDownLatch;

import lombok.Builder;
import lombok.Data;

public interface CompressListener {

    void onCompress(CompressInfo info, CountDownLatch latch);


    @Data
    @Builder
    class CompressInfo {

        private String zipSid;
        private String zipFile;
        private String splitCount;
        private String suffix;
        private String destPath;
        private boolean isDone;

    }
}
