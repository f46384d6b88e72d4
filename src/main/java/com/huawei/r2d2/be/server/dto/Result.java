/*
 * Every factory fills all three fields through the all-argument constructor: the success factories
 * fix the code at SUCCESS and may add a message or data, and the failure factories always leave
 * data null. The fields stay settable through Lombok setters, so a serializer can read and write
 * all three.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Uniform REST result: code 0 means success, a negative code a failure described by message.
 *
 * @param <T> type of the carried data
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> {
    /**
     * Code of a successful result.
     */
    public static final int SUCCESS = 0;

    /**
     * Code of a plain failure.
     */
    public static final int FAILURE = -1;

    /**
     * Set to SUCCESS by every success factory; failure(String) sets FAILURE, and failure(int,
     * String) sets whatever code it is given.
     */
    private int code;

    private String message;

    /**
     * Null in every failure and in success() called without arguments.
     */
    private T data;

    /**
     * Successful result without data.
     *
     * @param <T> data type
     * @return result with code 0
     */
    public static <T> Result<T> success() {
        return new Result<>(SUCCESS, null, null);
    }

    /**
     * Successful result carrying data.
     *
     * @param data data
     * @param <T> data type
     * @return result with code 0
     */
    public static <T> Result<T> success(T data) {
        return new Result<>(SUCCESS, null, data);
    }

    /**
     * Successful result carrying data and a message.
     *
     * @param message message
     * @param data data
     * @param <T> data type
     * @return result with code 0
     */
    public static <T> Result<T> success(String message, T data) {
        // Same code as success(data), with only the message added, e.g. success("saved", id) gives
        // code 0, message "saved" and data id.
        return new Result<>(SUCCESS, message, data);
    }

    /**
     * Failed result with code -1.
     *
     * @param message failure message
     * @param <T> data type
     * @return result with code -1
     */
    public static <T> Result<T> failure(String message) {
        return new Result<>(FAILURE, message, null);
    }

    /**
     * Failed result with the given code.
     *
     * @param code failure code
     * @param message failure message
     * @param <T> data type
     * @return result with the given code
     */
    public static <T> Result<T> failure(int code, String message) {
        return new Result<>(code, message, null);
    }
}
