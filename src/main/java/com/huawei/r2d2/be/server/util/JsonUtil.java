/*
 * Converts between JSON and objects with Gson, using one Gson instance for parsing and another for
 * writing. Protobuf messages are printed with protobuf's JsonFormat instead of Gson.
 */
package com.huawei.r2d2.be.server.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * json transform util
 */
@Slf4j
public class JsonUtil {
    private static final Gson MAPPER = new GsonBuilder().disableHtmlEscaping()
            .create();

    /**
     * Here Gson skips fields that carry Jackson's JsonIgnore annotation, so that one annotation
     * hides a field from the output of both libraries.
     */
    private static final Gson STRING_MAPPER = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                    return Objects.nonNull(fieldAttributes.getAnnotation(JsonIgnore.class));
                }

                @Override
                public boolean shouldSkipClass(Class<?> aClass) {
                    return false;
                }
            })
            .disableHtmlEscaping()
            .create();

    private static final JsonFormat.Printer PRINTER = JsonFormat.printer();

    private JsonUtil() {
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return MAPPER.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return MAPPER.fromJson(json, typeOfT);
    }

    public static <T> String toJson(T object) {
        // Protobuf messages and builders are routed to PRINTER, which emits the protobuf JSON
        // mapping rather than Gson's reflective field dump.
        if (object instanceof MessageOrBuilder message) {
            try {
                return PRINTER.print(message);
            } catch (IllegalStateException | IOException | StackOverflowError e) {
                log.error("failed to format proto buffer message {}. stack trace : ", message, e);
                // On failure the error is logged and an empty string is returned, so callers get
                // no exception.
                return "";
            }
        }
        return STRING_MAPPER.toJson(object);
    }
}
