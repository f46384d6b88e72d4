package com.huawei.r2d2.be.server.config;

import org.apache.catalina.security.SecurityListener;

/**
 * tomcat handle
 *
 */
public interface TomcatHandle {
    /**
     * get security listener
     *
     * @return security listener
     */
    SecurityListener getSecurityListener();
}
