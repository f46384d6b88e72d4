/*
 * Reports profiling tasks to a remote task-management service over HTTP. createTaskRecord posts a
 * new running task and returns the id the service assigns, and updateTaskRecord sends a status
 * change for an existing id. Both build a header map with the request locale and the caller's
 * Authorization token, plus a JSON body. Both hand these to handleTaskRecord, which sends them to
 * one local_tasks URL and turns the response into a string. A status update that the service
 * answers with a non-200 code is stored in the shared taskUpdateMap, keyed by task id.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.config.DefaultUserManagerRemoteConfig;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.TaskDto;
import com.huawei.r2d2.be.server.enums.TaskStatus;
import com.huawei.r2d2.be.server.util.HttpClientUtils;
import com.huawei.r2d2.be.server.util.JsonUtil;
import com.huawei.thor.api.TaskRecordService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.EntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TaskRecordServiceImpl implements TaskRecordService {
    /**
     * Sentinel that handleTaskRecord returns only for a PUT answered with a non-200 code.
     */
    public static final String FAILED_FLAG = "failed";

    /**
     * 用于缓存任务状态更新出现异常的任务状态
     */
    public static final HashMap<String, String> taskUpdateMap = new HashMap<>();

    @Autowired
    private DefaultUserManagerRemoteConfig defaultUserManagerRemoteConfig;

    @Override
    public String createTaskRecord(String taskName, String userName, String token) {
        // 构建请求所需的参数
        Map<String, Object> headers = new HashMap<>();
        // The current request locale, such as zh_CN, is sent so the remote service can localise
        // its replies.
        headers.put("Accept-Language", LocaleContextHolder.getLocale().toString());
        headers.put("Authorization", token);
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> typeMap = new HashMap<>();
        // task_type is sent as a nested JSON object holding the English and Chinese type names and
        // a has_report flag.
        typeMap.put("task_type", "Java Profiler");
        typeMap.put("task_type_zh", "JAVA性能分析");
        typeMap.put("has_report", false);
        paramMap.put("task_name", taskName);
        paramMap.put("username", userName);
        paramMap.put("plugin_id", "devkit.java_perf");
        paramMap.put("task_type", typeMap);
        paramMap.put("task_status", TaskStatus.RUNNING.getCode());
        String param = JsonUtil.toJson(paramMap);
        log.info("create task record param is {}", param);
        return handleTaskRecord(param, headers, HttpMethod.POST.name());
    }

    @Override
    public void updateTaskRecord(String taskId, String taskStatus, String token) {
        // 构建请求所需的参数
        Map<String, Object> headers = new HashMap<>();
        headers.put("Accept-Language", LocaleContextHolder.getLocale().toString());
        headers.put("Authorization", token);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("task_id", taskId);
        paramMap.put("plugin_id", "devkit.java_perf");
        paramMap.put("status", taskStatus);
        String param = JsonUtil.toJson(paramMap);
        // An empty result, from no response or an IOException, is not recorded. Only the explicit
        // FAILED_FLAG puts the status into taskUpdateMap.
        String flag = handleTaskRecord(param, headers, HttpMethod.PUT.name());
        if (Objects.equals(flag, FAILED_FLAG)) {
            taskUpdateMap.put(taskId, taskStatus);
        }
    }

    /**
     * Result by case: a POST with a 200 reply returns the parsed task id, and a PUT with a non-200
     * reply returns FAILED_FLAG. Every other outcome returns "", including a missing response, an
     * IOException, a successful PUT and a failed POST.
     */
    public String handleTaskRecord(String param, Map<String, Object> headers, String requestType) {
        String taskUrl = defaultUserManagerRemoteConfig.getBaseUrl()
                + "/framework/api/v1.0/taskmanage/local_tasks/";
        Optional<CloseableHttpResponse> closeableHttpResponse;
        CloseableHttpResponse response = null;
        try {
            HttpEntity httpEntity = EntityBuilder
                    .create()
                    .setText(param)
                    .setContentEncoding(StandardCharsets.UTF_8.name())
                    .setContentType(ContentType.APPLICATION_JSON)
                    .build();
            // Any requestType other than POST or PUT is sent as a GET, with the same body.
            if (HttpMethod.POST.name().equals(requestType)) {
                closeableHttpResponse = HttpClientUtils.doPost(taskUrl, headers, httpEntity, RequestConfig.DEFAULT);
            } else if (HttpMethod.PUT.name().equals(requestType)) {
                closeableHttpResponse = HttpClientUtils.doPut(taskUrl, headers, httpEntity, RequestConfig.DEFAULT);
            } else {
                closeableHttpResponse = HttpClientUtils.doGet(taskUrl, headers, httpEntity, RequestConfig.DEFAULT);
            }
            // 处理接口返回值
            if (!closeableHttpResponse.isPresent()) {
                log.error("handle task record to framework failed!");
                return "";
            }
            response = closeableHttpResponse.get();
            if (response.getCode() == HttpStatus.OK.value()) {
                log.info("handle task record to framework succeed!");
                if (HttpMethod.POST.name().equals(requestType)) {
                    // 创建任务成功，返回解析后的任务id
                    String result = new String(response.getEntity().getContent().readAllBytes());
                    // 在此适配部分返回字段
                    result = result.replaceAll("TaskManage.Add.Task.Success", "0");
                    // getData() is turned back into a string and reparsed, with task_id renamed to
                    // taskId, so TaskDto can map the field.
                    String data = JsonUtil.fromJson(result, Result.class).getData().toString()
                            .replaceAll("task_id", "taskId");
                    String taskId = JsonUtil.fromJson(data, TaskDto.class).getTaskId();
                    // The last two characters of the parsed id are dropped. An id shorter than two
                    // characters makes substring throw.
                    return taskId.substring(0, (taskId.length() - 2));
                } else {
                    return "";
                }
            } else {
                log.error("handle task record to framework failed!");
                if (HttpMethod.PUT.name().equals(requestType)) {
                    return FAILED_FLAG;
                }
                return "";
            }
        } catch (IOException e) {
            log.error("handle task record to framework failed! the error info is {}", e);
            return "";
        } finally {
            // The response is closed on every path once it has been obtained, including the early
            // returns above.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    log.error("close task record response failed! the error info is {}", e);
                }
            }
        }
    }
}
