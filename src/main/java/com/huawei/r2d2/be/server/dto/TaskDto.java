/*
 * Holds only the task id; Lombok provides accessors and an empty constructor.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task created in the remote task manager.
 */
@Data
@NoArgsConstructor
public class TaskDto {
    private String taskId;
}
