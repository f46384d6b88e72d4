/*
 * Callback that receives a ProfileSession through onReadyForProfiling.
 */
package com.huawei.r2d2.be.profiling.session;

public interface ProfileSessionListener {
    void onReadyForProfiling(ProfileSession session);
}
