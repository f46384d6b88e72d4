/*
 * Constants only, with no fields or behaviour; ordinals follow the declaration order.
 */
package com.huawei.thor.profiler.wire;

/**
 * State of a {@link WireIo}, reported to its {@link WireIoListener}s.
 */
public enum WireIoState {
    CONNECTED,
    CLOSED,
    END_OF_STREAM,
    TIMEOUT,
    ERROR
}
