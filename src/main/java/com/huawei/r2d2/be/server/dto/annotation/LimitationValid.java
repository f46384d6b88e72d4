/*
 * Tags a type or field with a required limitation type and optional min, max and default counts
 * for times and records, kept for reflection at run time.
 */
package com.huawei.r2d2.be.server.dto.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LimitationValid {
     String limitationType();

     // Every count attribute reads -1 when omitted.
     int limitationTimesMin() default -1;

     int limitationTimesMax() default -1;

     int defaultLimitationTimes() default -1;

     int limitationRecordsMin() default -1;

     int limitationRecordsMax() default -1;

     int defaultLimitationRecords() default -1;
}
