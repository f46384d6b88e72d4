/*
 * Single-method callback that can be a lambda; it receives the session that came online.
 */
package com.huawei.thor.guardian.monitor;

import com.huawei.thor.guardian.recording.TransferSession;

/**
 * Notified when the transfer session a listener waits for is online.
 */
@FunctionalInterface
public interface TransferSessionListener {
    void onTransferOnline(TransferSession session);
}
