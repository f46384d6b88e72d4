/*
 * Pairs each task kind with a short lowercase label, which Lombok exposes through a generated
 * getName().
 */
package com.huawei.r2d2.be.server.entity.enums;

import lombok.Getter;

@Getter
public enum TaskType {

    ONLINE_PROFILING("profiling"),

    SAMPLE_PROFILING("sample");

    private String name;

    TaskType(String name) {
        this.name = name;
    }

}
