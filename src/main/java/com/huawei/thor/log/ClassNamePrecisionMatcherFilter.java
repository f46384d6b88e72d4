/*
 * A Logback filter that rejects log events coming from a configured set of exact class names. It
 * denies an event when either its logger name or the class of its first caller-data frame is in
 * the set. Otherwise it returns the configured mismatch reply.
 */
package com.huawei.thor.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.spi.FilterReply;

import com.alibaba.druid.util.StringUtils;
import com.huawei.thor.profiler.util.Strings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * 增加配置项，用于过滤指定类的日志
 */
public class ClassNamePrecisionMatcherFilter extends AbstractMatcherFilter<ILoggingEvent> {
    private Set<String> classNameSet;

    @Override
    public FilterReply decide(final ILoggingEvent event) {

        if (!isStarted()) {
            return FilterReply.NEUTRAL;
        }

        if (Strings.isNotEmpty(event.getLoggerName())) {
            if (classNameSet.contains(event.getLoggerName())) {
                return FilterReply.DENY;
            }
        }
        // Caller data may be null or empty. Only the first frame, at index 0, is compared, so a
        // listed class that appears deeper in the stack does not cause a deny.
        final boolean isPresent = Optional
                .ofNullable(event.getCallerData())
                .filter(item -> item.length > 0 && !StringUtils.isEmpty(item[0].getClassName()))
                .map(item -> item[0].getClassName())
                .filter(currentClassName -> classNameSet.contains(currentClassName)).isPresent();
        if (isPresent) {
            return FilterReply.DENY;
        }
        return onMismatch;

    }

    public void setClassName(final String className) {
        // All whitespace is stripped before splitting, so " com.a.B, com.c.D" gives {com.a.B,
        // com.c.D}. Matching is exact, not by prefix.
        final String[] split = className.replaceAll("\\s", "").split(",");
        this.classNameSet = new HashSet<>(Arrays.asList(split));
    }
}
