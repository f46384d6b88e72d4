/*
 * Customizes the embedded Tomcat factory before startup: the configured base directory is resolved
 * to a canonical path, then two context customizers and two lifecycle listeners are registered.
 * One customizer makes sure a session manager exists and gives it a 24-character session ID
 * generator. The other denies HEAD, OPTIONS and TRACE, logs the effective web.xml and sets the
 * document base to the resolved path, while the security listener comes from the injected
 * TomcatHandle.
 */
package com.huawei.r2d2.be.server.config;

import jakarta.annotation.Resource;

import java.io.File;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.catalina.SessionIdGenerator;
import org.apache.catalina.core.JreMemoryLeakPreventionListener;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.util.StandardSessionIdGenerator;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.tomcat.autoconfigure.TomcatServerProperties;
import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

/**
 * tomcat config
 *
 */
@Slf4j
@Component
public class TomcatConfig implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {
    @Resource
    private TomcatServerProperties tomcatServerProperties;

    @Autowired
    private TomcatHandle tomcatHandle;

    @Override
    public void customize(TomcatServletWebServerFactory factory) {
        // Resolved before the null check and captured by the later lambda; it is an empty string
        // when no base directory is set or canonicalization fails.
        String docPath = getTomcatPath();

        if (factory == null) {
            return;
        }

        factory.addContextCustomizers(context -> {
            // Creating a manager when none exists keeps getManager() non-null for the generator
            // assignment below.
            if (context.getManager() == null) {
                context.setManager(new StandardManager());
            }
            SessionIdGenerator sessionIdGenerator = new StandardSessionIdGenerator();
            sessionIdGenerator.setSessionIdLength(24);
            context.getManager().setSessionIdGenerator(sessionIdGenerator);
        });

        factory.addContextLifecycleListeners(new JreMemoryLeakPreventionListener(),
                tomcatHandle.getSecurityListener());

        factory.addContextCustomizers(tomcatContext -> {
            SecurityConstraint constraint = new SecurityConstraint();
            SecurityCollection collection = new SecurityCollection();
            collection.addMethod("HEAD");
            collection.addMethod("OPTIONS");
            collection.addMethod("TRACE");
            constraint.addCollection(collection);
            // An auth constraint with no roles added lets no role through, so these three methods
            // are refused for every request.
            constraint.setAuthConstraint(true);
            tomcatContext.addConstraint(constraint);

            tomcatContext.setLogEffectiveWebXml(true);

            tomcatContext.setDocBase(docPath);
        });
    }

    private String getTomcatPath() {
        String docPath = "";

        if (tomcatServerProperties == null || tomcatServerProperties.getBasedir() == null) {
            return docPath;
        }

        File basedir = tomcatServerProperties.getBasedir();

        try {
            docPath = basedir.getCanonicalPath();
        } catch (IOException e) {
            log.error("failed for getting tomcat base directory");
        }

        return docPath;
    }
}
