/*
 * Sends GET, POST, PATCH, DELETE and PUT requests through one shared Apache HttpClient 5 client.
 * Each public method builds its request, attaches the optional entity and headers, and hands it to
 * execute with a per-call context. The response comes back wrapped in an Optional, and an
 * IOException from the client goes straight to the caller.
 */
package com.huawei.r2d2.be.server.util;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpMessage;

@Slf4j
public class HttpClientUtils {
    /**
     * Built once at class load and never closed here; cookie management is disabled, so cookies
     * from one response are not sent on later calls.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClientBuilder.create().disableCookieManagement().build();

    /**
     * All calls share one client. The caller owns the returned response and should close it.
     */
    public static Optional<CloseableHttpResponse> doGet(final String uri, final Map<String, Object> headers,
        final HttpEntity entity, final RequestConfig config) throws IOException {
        final HttpGet httpGet = new HttpGet(uri);
        // The entity is set on the request even for GET, exactly as the caller passes it.
        httpGet.setEntity(entity);
        buildHeaders(httpGet, headers);
        return execute(httpGet, config);
    }

    public static Optional<CloseableHttpResponse> doPost(final String uri, final Map<String, Object> headers,
        final HttpEntity entity, final RequestConfig config) throws IOException {
        final HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(entity);
        buildHeaders(httpPost, headers);
        return execute(httpPost, config);
    }

    public static Optional<CloseableHttpResponse> doPatch(final String uri, final Map<String, Object> headers,
        final HttpEntity entity, final RequestConfig config) throws IOException {
        final HttpPatch httpPatch = new HttpPatch(uri);
        httpPatch.setEntity(entity);
        buildHeaders(httpPatch, headers);
        return execute(httpPatch, config);
    }

    public static Optional<CloseableHttpResponse> doDel(final String uri, final Map<String, Object> headers,
        final HttpEntity entity) throws IOException {
        final HttpDelete httpDelete = new HttpDelete(uri);
        httpDelete.setEntity(entity);
        buildHeaders(httpDelete, headers);
        // DELETE takes no config argument and always runs with RequestConfig.DEFAULT.
        return execute(httpDelete, RequestConfig.DEFAULT);
    }

    public static Optional<CloseableHttpResponse> doPut(final String uri, final Map<String, Object> headers,
        final HttpEntity entity, final RequestConfig config) throws IOException {
        final HttpPut httpPut = new HttpPut(uri);
        httpPut.setEntity(entity);
        buildHeaders(httpPut, headers);
        return execute(httpPut, config);
    }

    private static Optional<CloseableHttpResponse> execute(final ClassicHttpRequest request,
        final RequestConfig config) throws IOException {
        // A fresh context per call keeps one request's config from affecting another request on
        // the shared client; with a null config the client's defaults apply.
        final HttpClientContext context = HttpClientContext.create();
        if (config != null) {
            context.setRequestConfig(config);
        }
        final CloseableHttpResponse response = HTTP_CLIENT.execute(request, context);
        // ofNullable lets callers use the Optional without a separate null check.
        return Optional.ofNullable(response);
    }

    private static void buildHeaders(final HttpMessage httpMessage, final Map<String, Object> headers) {
        // Null or empty header maps add nothing to the request.
        if (Objects.isNull(headers) || headers.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            // setHeader replaces any earlier header with the same name, so each key yields exactly
            // one header.
            httpMessage.setHeader(entry.getKey(), entry.getValue());
        }
    }
}
