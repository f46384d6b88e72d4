/*
 * Callback that receives a guardian's new state along with a message.
 */
package com.huawei.r2d2.be.guardian;

import com.huawei.thor.guardian.enums.GuardianState;

public interface GuardianListener {
    void onStateChanged(GuardianState state, String message);

    public static enum GuardianFailure {
    }
}
