/*
 * Runtime exception that carries an error code and its arguments for a websocket reply. Instances
 * come only from the static withErrorCode factories, which take zero, one or two arguments.
 * toResponseEvent turns the code and arguments into a ResponseEvent.
 */
package com.huawei.r2d2.be.server.exception;

import com.huawei.r2d2.be.server.websocket.event.ResponseEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WebsocketException extends RuntimeException {
    private static final long serialVersionUID = -6927812782484612981L;

    private ErrorCode errorCode;

    private List<?> args;

    private WebsocketException(ErrorCode errorCode, List<?> args) {
        this.errorCode = errorCode;
        this.args = args;
    }

    public static WebsocketException withErrorCode(ErrorCode errorCode) {
        return new WebsocketException(errorCode, Collections.emptyList());
    }

    public static <T, R> WebsocketException withErrorCode(ErrorCode errorCode, T arg0, R arg1) {
        return new WebsocketException(errorCode, Arrays.asList(arg0, arg1));
    }

    public static <T> WebsocketException withErrorCode(ErrorCode errorCode, T arg0) {
        // singletonList gives an immutable one-element list and keeps a null arg0 as that element.
        return new WebsocketException(errorCode, Collections.singletonList(arg0));
    }

    /**
     * Hands the stored code and arguments over as they are, and a no-argument exception passes an
     * empty list.
     */
    public ResponseEvent toResponseEvent() {
        return new ResponseEvent(errorCode, args);
    }

}
