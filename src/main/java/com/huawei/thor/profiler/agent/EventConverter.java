/*
 * Turns a committed MethodTraceEvent into a ProfileEvent message in one static pass. The ext
 * strategies run first, then the class, method, start and duration fields are set, then the
 * attributes, the nested parameter maps and a trimmed stack. Null strings are replaced by empty
 * strings throughout, because generated protobuf builders throw on null string values and map
 * entries. The class has no instance state and cannot be instantiated.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.message.MapVal;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.message.StackTraceMessage;
import com.huawei.thor.profiler.profiling.ext.EventExtContext;
import com.huawei.thor.profiler.util.LogUtil;

import java.util.logging.Logger;

/**
 * Builds the protobuf event sent to the server from a committed method trace event.
 */
public final class EventConverter {
    private static final Logger log = Logger.getLogger(EventConverter.class.getName());

    static {
        // Runs resetLogger once at class initialisation, before any warning can be logged.
        LogUtil.resetLogger(log, EventConverter.class);
    }

    private EventConverter() {
    }

    /**
     * Ext strategies run first, since some of them add parameters to the trace event; a strategy
     * that fails on an unexpected pool layout is logged and the event is sent without its data.
     * The stack is taken from the frame below MethodTraceEvent.addStackTraces and cut to the
     * event's stack depth when that is positive.
     *
     * @param event committed trace event
     * @return event message
     */
    public static ProfileEvent convert(MethodTraceEvent event) {
        ProfileEvent.Builder builder = ProfileEvent.newBuilder();
        try {
            EventExtContext.handleExt(event, builder);
        } catch (RuntimeException ex) {
            log.warning("failed to add ext data of event " + event + ", ex: " + ex);
        }
        builder.setClassName(nullToEmpty(event.getClazz()))
            .setMethodName(nullToEmpty(event.getMethod()))
            .setStart(event.getStartTime())
            .setDuration(event.getDuration());
        // Attributes and parameters are optional; a null map adds nothing, while null values
        // inside a map become empty strings.
        if (event.getAttributes() != null) {
            event.getAttributes().forEach((key, val) -> builder.putAttributes(key, nullToEmpty(val)));
        }
        if (event.getParameter() != null) {
            // Each outer parameter key becomes one MapVal message that holds that key's inner
            // key/value pairs.
            event.getParameter().forEach((key, params) -> {
                MapVal.Builder mapVal = MapVal.newBuilder();
                params.forEach((paramKey, paramVal) -> mapVal.putVal(paramKey, nullToEmpty(paramVal)));
                builder.putParameter(key, mapVal.build());
            });
        }
        addStackTraces(event, builder);
        return builder.build();
    }

    /**
     * The loop keeps the last, outermost match, so output starts just below the outermost
     * MethodTraceEvent frame. Example: 10 elements, MethodTraceEvent at index 1 and depth 3 give
     * first 2 and last 5, so frames 2 to 4 are sent. With no MethodTraceEvent frame, first stays
     * 0. A null array adds no stack.
     */
    private static void addStackTraces(MethodTraceEvent event, ProfileEvent.Builder builder) {
        StackTraceElement[] elements = event.getStackTraceElements();
        if (elements == null) {
            return;
        }
        int first = 0;
        for (int i = 0; i < elements.length; i++) {
            if (MethodTraceEvent.class.getName().equals(elements[i].getClassName())) {
                first = i + 1;
            }
        }
        int depth = event.getStackDepthNum();
        // A depth of zero or less keeps every frame after first; a positive depth is capped by the
        // array length, so no index runs past the end.
        int last = depth > 0 ? Math.min(elements.length, first + depth) : elements.length;
        for (int i = first; i < last; i++) {
            StackTraceElement element = elements[i];
            builder.addStackTraces(StackTraceMessage.newBuilder()
                .setClassName(nullToEmpty(element.getClassName()))
                .setMethodName(nullToEmpty(element.getMethodName()))
                .setLineNum(element.getLineNumber())
                .build());
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
