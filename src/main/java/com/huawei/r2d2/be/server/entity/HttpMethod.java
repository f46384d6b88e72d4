package com.huawei.r2d2.be.server.entity;

/**
 * Constant names match the HTTP method tokens exactly, so name() yields the token.
 */
public enum HttpMethod {

    /**
     * GET method
     */
    GET,
    /**
     * HEAD method
     */
    HEAD,
    /**
     * POST method
     */
    POST,
    /**
     * PUT method
     */
    PUT,
    /**
     * PATCH method
     */
    PATCH,
    /**
     * DELETE method
     */
    DELETE,
    /**
     * OPTIONS method
     */
    OPTIONS,
    /**
     * TRACE method
     */
    TRACE;
}
