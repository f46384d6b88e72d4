/*
 * Marks a method for AuditLogAspect, giving the operation to record, a ${...} template for the
 * logged resource text, and whether the token comes from REST or WebSocket.
 */
package com.huawei.r2d2.be.server.auth.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditLog {
    AuditOperations value() default AuditOperations.NONE;

    String expression() default "";

    String type() default "rest";
}
