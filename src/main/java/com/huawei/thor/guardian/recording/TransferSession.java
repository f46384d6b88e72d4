/*
 * Pairs a WireIo connection with a RecordingTransfer built on it, so that receiving a recording
 * and closing the connection go through one object.
 */
package com.huawei.thor.guardian.recording;

import com.huawei.thor.profiler.wire.WireIo;

import java.util.concurrent.CompletableFuture;

import lombok.Getter;
import lombok.NonNull;

/**
 * This class is used to store information about the WireIo connection.
 */
public class TransferSession {
    @Getter
    @NonNull
    private final WireIo wireIo;
    private final RecordingTransfer transfer;

    public TransferSession(WireIo wireIo) {
        this.wireIo = wireIo;
        this.transfer = new RecordingTransfer(wireIo);
    }

    public CompletableFuture<Boolean> saveRecording(String savePath) {
        return this.transfer.receive(savePath);
    }

    /**
     * Does nothing when wireIo is null.
     */
    public void terminate() {
        if (wireIo != null) {
            wireIo.terminate();
        }
    }
}
