/*
 * Shared builders used by every profiling points helper. newClassPoint starts a point, newMethod
 * starts a profiled method from a name and a JVM descriptor, and the attribute, extAttribute and
 * literal helpers produce the expressions those methods carry. A helper chains these calls, adds
 * each method to the point builder, and builds the point only after all its methods are in.
 */
package com.huawei.thor.profiler.profiling.strategy;

import com.huawei.thor.profiler.message.Attribute;
import com.huawei.thor.profiler.message.MapVal;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfiledMethod;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;

import java.util.List;
import java.util.Map;

/**
 * Builds the profiling points of one kind of profiling from a command that carries none. Attribute
 * values are source expressions spliced into the instrumented method (for example "$1" is the
 * first argument and "$_" the return value, the latter only for methods marked afterNeed).
 */
public abstract class ProfilingPointsStrategy {
    /**
     * algorithm that generates profiling point list according to the defined profiling command
     *
     * @param profileCommand profiling command to be obeyed in the profiling code logic
     * @return List of profiling points that will apply in the instrumentor
     */
    public abstract List<ProfilingPoint> getProfilingPointsList(ProfileCommand profileCommand);

    /**
     * A point on a class, with the command's threshold and stack trace switch.
     */
    protected static ProfilingPoint.Builder newClassPoint(String className, ProfileCommand command) {
        // The builder is returned unbuilt so the caller can add methods before calling build().
        return ProfilingPoint.newBuilder()
            .setClassName(className)
            .setThreshold(command.getThreshold())
            .setStackTraceSwitch(command.getStackTraceSwitch());
    }

    protected static ProfiledMethod.Builder newMethod(ProfiledMethodInfo methodInfo) {
        // Only the name and descriptor are set here; attributes, afterNeed and the ext key are
        // left to the caller.
        return ProfiledMethod.newBuilder()
            .setMethodName(methodInfo.getMethod())
            .setSignature(methodInfo.getSignature());
    }

    /**
     * An event attribute: name and the source expression of its value.
     */
    protected static Attribute attribute(String name, String expression) {
        return Attribute.newBuilder().setName(name).setValue(expression).build();
    }

    /**
     * An event attribute that also fills event parameters: for each map key, the inner entries
     * become parameter key and value expression.
     */
    protected static Attribute attribute(String name, String expression, Map<String, Map<String, String>> parameters) {
        // parameters must not be null; an empty map gives an attribute with no map entries.
        Attribute.Builder builder = Attribute.newBuilder().setName(name).setValue(expression);
        // Each outer key becomes one map entry whose MapVal holds the inner key/expression pairs.
        // For example, {"connect": {"connectId": "$1"}} yields one entry named connect holding one
        // value.
        parameters.forEach((key, values) -> builder.putMap(key, MapVal.newBuilder().putAllVal(values).build()));
        return builder.build();
    }

    /**
     * An attribute kept as an object for the event's ext strategy instead of being sent.
     */
    protected static Attribute extAttribute(String name, String expression) {
        // The name and value are set the same way as in attribute; only the ext flag differs.
        return Attribute.newBuilder().setName(name).setValue(expression).setIsExtAttribute(true).build();
    }

    /**
     * Source expression of a string literal.
     */
    protected static String literal(String text) {
        // The text goes in unchanged between the quotes, so druid becomes the seven-character
        // expression "druid".
        return "\"" + text + "\"";
    }
}
