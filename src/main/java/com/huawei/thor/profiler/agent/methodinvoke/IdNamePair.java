/*
 * Lombok generates a builder, getters, setters, equals, hashCode and toString for the id and name
 * fields.
 */
package com.huawei.thor.profiler.agent.methodinvoke;

import lombok.Builder;
import lombok.Data;

/**
 * Id given to a traced class or method name, sent to the server once so trace data can carry the
 * id instead of the name.
 */
@Builder
@Data
public class IdNamePair {
    private int id;
    private String name;
}
