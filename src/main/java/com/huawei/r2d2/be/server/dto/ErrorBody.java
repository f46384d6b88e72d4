/*
 * Holds an error response: the code, the message, the message arguments and an optional alarm
 * level. It can be built with a builder or with either constructor.
 */
package com.huawei.r2d2.be.server.dto;

import com.huawei.r2d2.be.server.websocket.event.AlarmLevelType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of an error response: a dotted error code, its message, the arguments the front end shows
 * and, for profiling errors, how severe the error is.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ErrorBody {
    private String code;

    private String message;

    private String[] messageArgs;

    /**
     * Left null for errors that carry no alarm level.
     */
    private AlarmLevelType alarmLevel;
}
