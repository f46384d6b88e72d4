/*
 * Callback that receives a sampling session's new state together with its recording.
 */
package com.huawei.r2d2.be.sampling;

import com.huawei.thor.guardian.cmd.Recording;

public interface SamplingSessionListener {
    void onStateChanged(SamplingState samplingState, Recording recording);
}
