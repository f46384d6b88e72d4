/*
 * Command reply object. The no-argument constructor gives SUCCESS with empty args. Constructors
 * taking only an ErrorCode and operation details force ERROR, while those taking a State leave the
 * choice to the caller. Lombok adds accessors, equals and hashCode.
 */
package com.huawei.r2d2.be.server.websocket.event;

import com.huawei.r2d2.be.server.exception.ErrorCode;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reply to a websocket command: SUCCESS, or ERROR with the error code, its message arguments or
 * text, the operation that failed and how severe the failure is.
 */
@Data
@NoArgsConstructor
public class ResponseEvent {
    /**
     * A shared successful reply.
     */
    public static final ResponseEvent SUCCESS_INSTANCE = new ResponseEvent();

    private State state = State.SUCCESS;

    private ErrorCode errorCode;

    private String message;

    /**
     * Starts as an empty list, so args is never null unless a constructor receives null.
     */
    private List<?> args = Collections.emptyList();

    private String operation;

    private AlarmLevelType alarmLevel;

    public ResponseEvent(ErrorCode errorCode, List<?> args) {
        this.state = State.ERROR;
        this.errorCode = errorCode;
        this.args = args;
    }

    public ResponseEvent(ErrorCode errorCode, String operation, AlarmLevelType alarmLevel) {
        this.state = State.ERROR;
        this.errorCode = errorCode;
        this.operation = operation;
        this.alarmLevel = alarmLevel;
    }

    public ResponseEvent(ErrorCode errorCode, String operation, List<?> args, AlarmLevelType alarmLevel) {
        // Chains to the three-argument constructor, which sets ERROR, and then replaces the
        // default empty args.
        this(errorCode, operation, alarmLevel);
        this.args = args;
    }

    /**
     * message stays as given and args stays empty, even when state is ERROR.
     */
    public ResponseEvent(State state, ErrorCode errorCode, String message) {
        this.state = state;
        this.errorCode = errorCode;
        this.message = message;
    }

    public ResponseEvent(State state, ErrorCode errorCode, String message, String operation) {
        this(state, errorCode, message);
        this.operation = operation;
    }

    public ResponseEvent(State state, ErrorCode errorCode, String message, String operation,
        AlarmLevelType alarmLevel) {
        this(state, errorCode, message, operation);
        this.alarmLevel = alarmLevel;
    }

    /**
     * Outcome of a command.
     */
    public enum State {
        SUCCESS,
        ERROR
    }
}
