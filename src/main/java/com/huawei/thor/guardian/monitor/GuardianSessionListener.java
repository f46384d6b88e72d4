/*
 * Single-method callback, usable as a lambda, that receives the new state together with the
 * session it belongs to.
 */
package com.huawei.thor.guardian.monitor;

import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.guardian.enums.GuardianState;

/**
 * Notified when the state of a guardian session changes.
 */
@FunctionalInterface
public interface GuardianSessionListener {
    void onStateChanged(GuardianState state, GuardianSession session);
}
