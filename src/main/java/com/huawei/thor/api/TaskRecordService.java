package com.huawei.thor.api;

/**
 * 任务记录接口，接口进行记录
 */
public interface TaskRecordService {

    /**
     * 创建任务记录
     * @param taskName
     * @param taskType
     * @param taskDescription
     */
    public String createTaskRecord(String taskName, String taskType, String taskDescription);

    /**
     * 更新任务记录
     * @param taskId
     * @param taskState
     * @param taskErrMsg
     */
    public void updateTaskRecord(String taskId,String taskState,String taskErrMsg);

}
