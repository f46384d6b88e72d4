/*
 * Servlet vendor choices for profiling settings; GENERIC is the only one.
 */
package com.huawei.r2d2.be.profiling.servlet;

public enum SupportedServletVendor {
    GENERIC
}
