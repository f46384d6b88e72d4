/*
 * Created through the Lombok builder or the all-argument constructor, since no empty constructor
 * is generated; setters still allow later changes.
 */
package com.huawei.r2d2.be.server.dto;

import com.huawei.r2d2.be.server.entity.Jvm;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * What a recording callback needs besides the recording: the user, the JVM, the task and the
 * user's token.
 */
@Data
@Builder
@AllArgsConstructor
public class RecordParams {
    private ThorUserDetails user;

    private Jvm jvm;

    private String taskId;

    private String token;
}
