/*
 * Runs during the websocket handshake and copies the client IP, worked out by HttpUtil from the
 * servlet request, into the session attributes. It never refuses a handshake, and afterHandshake
 * does nothing.
 */
package com.huawei.r2d2.be.server.config;

import com.huawei.r2d2.be.server.util.HttpUtil;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * Keeps the client ip of the websocket handshake in the session attributes under "ip".
 */
public class WebsocketIpHandshakeInterceptor implements HandshakeInterceptor {
    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
        Map<String, Object> attributes) {
        // Only servlet-backed requests expose the servlet request HttpUtil needs. Any other
        // request gets no "ip" attribute.
        if (request instanceof ServletServerHttpRequest) {
            String ip = HttpUtil.getClientIpAddress(((ServletServerHttpRequest) request).getServletRequest());
            if (ip != null) {
                attributes.put("ip", ip);
            }
        }
        // Returning true lets every handshake proceed, whether or not an IP was found.
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
        Exception exception) {
    }
}
