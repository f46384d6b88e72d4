/*
 * Lets a reader hand each decoded protobuf message to a lambda and stop reading by returning
 * false.
 */
package com.huawei.thor.profiler.wire;

import com.google.protobuf.MessageLite;

/**
 * Notified for every protobuf message read from the wire.
 *
 * @param <M> message type
 */
@FunctionalInterface
public interface PbMessageReadCallback<M extends MessageLite> extends ErrorCallback {
    /**
     * a message is read.
     *
     * @param message the message
     * @return whether the next message should be read
     */
    boolean onComplete(M message);

    /**
     * Failures are ignored unless an implementation overrides this.
     */
    @Override
    default void onFailure(Throwable ex) {
    }
}
