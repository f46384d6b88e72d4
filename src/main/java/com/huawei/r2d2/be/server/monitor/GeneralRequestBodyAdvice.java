/*
 * Checks JSON request bodies bound to the RecordConfiguration type in controllers under the rest
 * package, before Spring's converter turns them into objects. supports picks out only the
 * parameters whose target type equals that class, which it loads by name. beforeBodyRead parses
 * the body into a map, rejects it when any required key is absent, and returns a new message whose
 * stream is re-serialized from the map, because the original stream has already been consumed.
 * afterBodyRead and handleEmptyBody return the body unchanged.
 */
package com.huawei.r2d2.be.server.monitor;

import com.huawei.r2d2.be.server.exception.BadRequestException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

import tools.jackson.databind.ObjectMapper;

/**
 * Request body preprocessing
 *
 */
@Slf4j
@ControllerAdvice("com.huawei.r2d2.be.server.rest")
public class GeneralRequestBodyAdvice implements RequestBodyAdvice {
    private final String clazzName = "com.huawei.r2d2.be.server.dto.RecordConfiguration";

    /**
     * Keys that must appear in the body. Only the presence of each key is checked, not its value.
     */
    private final String[] requireFiled = new String[]{
            "jvmId",
            "createTime",
            "duration",
            "physicalGuardianId",
            "enableMethodSample",
            "enableThreadDump",
            "enableFileIO",
            "enableSocketIO",
            "enableOldObjectSample",
            "javaMethodSampleInterval",
            "nativeMethodSampleInterval",
            "threadDumpInterval"
    };

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) {
        Class clazz;
        try {
            // The class is looked up by name on every call. If it cannot be found, the error is
            // logged and false is returned, so the advice does not apply to any parameter.
            clazz = Class.forName(clazzName);
            if (!Objects.equals(targetType, clazz)) {
                return false;
            }
            return true;
        } catch (ClassNotFoundException e) {
            log.error("GeneralRequestBodyAdvice supports class error: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) {
        try (InputStream in = inputMessage.getBody()) {
            log.info("beforeBodyRead method: {}, targetType: {}", parameter.getMethod().getName(), targetType);
            ObjectMapper objectMapper = new ObjectMapper();

            // Reads the whole body as a JSON object into a map. This consumes the stream, which
            // the try-with-resources then closes.
            Map<String, String> bodyMap = objectMapper.readValue(in, Map.class);

            AtomicBoolean hasNull = new AtomicBoolean(false);
            List<String> filedList = new ArrayList<>();
            // Every missing key is collected rather than stopping at the first, and they are
            // listed in array order. For example, a body lacking duration and jvmId gives "Args:
            // [jvmId, duration] must not be null". The flag is an AtomicBoolean because the lambda
            // cannot assign a local variable.
            Arrays.stream(this.requireFiled).forEach(filed -> {
                if (!bodyMap.containsKey(filed)) {
                    filedList.add(filed);
                    hasNull.set(true);
                }
            });

            if (hasNull.get()) {
                throw new BadRequestException("Args: " + filedList + " must not be null");
            }

            // The wrapper keeps the original headers. Each getBody call builds a new UTF-8 JSON
            // stream from the parsed map, so the converter can read the body again.
            return new HttpInputMessage() {
                @Override
                public HttpHeaders getHeaders() {
                    return inputMessage.getHeaders();
                }

                @Override
                public InputStream getBody() throws IOException {
                    return new ByteArrayInputStream(objectMapper.writeValueAsString(bodyMap).getBytes(StandardCharsets.UTF_8));
                }
            };
        } catch (IOException e) {
            // On a read or parse failure, the error is logged and the original message is
            // returned.
            log.error("beforeBodyRead failed, ex:{}", e.getMessage());
            return inputMessage;
        }
    }

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) {
        return body;
    }

    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter,
            Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        return body;
    }
}
