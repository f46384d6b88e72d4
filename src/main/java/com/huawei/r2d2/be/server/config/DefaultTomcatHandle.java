/*
 * Provides a Tomcat SecurityListener whose list of checked operating-system users is set to null,
 * with its other settings left at their defaults.
 */
package com.huawei.r2d2.be.server.config;

import org.apache.catalina.security.SecurityListener;
import org.springframework.stereotype.Component;

@Component
public class DefaultTomcatHandle implements TomcatHandle {
    @Override
    public SecurityListener getSecurityListener() {
        SecurityListener securityListener = new SecurityListener();
        securityListener.setCheckedOsUsers(null);
        return securityListener;
    }
}
