/*
 * Records each audited operation twice: as an Audit row in the local repository, then as a JSON
 * post to the user-manager service's operation-log endpoint. Every post carries the name of a
 * freshly created random file under the configured check directory, owned by the JVM's start user
 * and group. A static initializer resolves that user and group from this process's pid once, when
 * the class loads. throwExceptionAndSaveLog lets WebSocket handlers log a failed operation before
 * raising its exception.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.config.DefaultUserManagerRemoteConfig;
import com.huawei.r2d2.be.server.config.WebSocketConfig;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.entity.Audit;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.exception.WebSocketOperationException;
import com.huawei.r2d2.be.server.log.enums.OperationTypeEnum;
import com.huawei.r2d2.be.server.repository.AuditLogRepository;
import com.huawei.r2d2.be.server.util.HttpClientUtils;
import com.huawei.r2d2.be.server.util.JsonUtil;
import com.huawei.thor.crypto.RandomStringGenerator;
import com.huawei.thor.guardian.util.VmUtil;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.EntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * 审计日志服务实现
 *
 */
@Component
@Slf4j
public class AuditLogServiceImpl implements AuditLogService {
    /**
     * 匿名用户
     */
    private static final ThorUserDetails ANONYMOUS;
    /**
     * Resolved once in the static block and read by createFileForCheckPermission for every audit
     * entry.
     */
    private static String javaPerfStartUser;
    private static String javaPerfStartUserGroup;

    static {
        // Shared fallback identity, used as the audit userId when no authenticated ThorUserDetails
        // is in the security context.
        ANONYMOUS = new ThorUserDetails();
        ANONYMOUS.setId("anonymous");
        ANONYMOUS.setUsername("anonymous");
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // Takes the part of the runtime name before '@' as the pid; for example, "4321@host" gives
        // "4321".
        String pid = runtimeMXBean.getName().split("@")[0];
        Optional<String> javaPerfStartUserOptional = VmUtil.getStartUserNameByPid(pid);
        // Calls get() without a presence check, so an empty result makes class initialization
        // fail.
        javaPerfStartUser = javaPerfStartUserOptional.get();
        log.info("JAVA_PERF_START_USRER : {}", javaPerfStartUser);
        Optional<String> javaPerfStartUserGroupOptional = VmUtil.getStartUserGroupByPid(pid);
        javaPerfStartUserGroup = javaPerfStartUserGroupOptional.get();
        log.info("JAVA_PERF_START_USRER_GROUP : {}", javaPerfStartUserGroup);
    }

    /**
     * Directory where createFileForCheckPermission writes one random file per audit call.
     */
    @Value("${devkit.secure.check}")
    private String filePath;

    @Autowired
    private DefaultUserManagerRemoteConfig defaultUserManagerRemoteConfig;

    /**
     * throwExceptionAndSaveLog calls createLog through this injected bean rather than on this.
     */
    @Autowired
    private AuditLogService auditLogService;

    @Autowired
    private WebSocketConfig webSocketConfig;

    @Autowired
    private AuditLogRepository auditLogRepository;

    /**
     * 记录审计日志
     *
     * @param ip          请求IP
     * @param operation   操作名称
     * @param resource    资源列表，使用逗号分隔
     * @param isSucceeded 是否成功
     * @param token       token
     */
    @Override
    public void createLog(
            String ip,
            String operation,
            String resource,
            boolean isSucceeded,
            String token) {
        // Array layout: index 0 is the result flag, index 1 is the operation code, and from index
        // 2 on come the resource entries. Empty entries stay null, so "a,,b" gives [flag, code,
        // "a", null, "b"].
        String[] operationResultList;
        if (Strings.isNotEmpty(resource)) {
            // String.split drops trailing empty strings, so "a,b," yields two params and an array
            // of length 4.
            String[] params = resource.split(",");
            operationResultList = new String[params.length + 2];
            for (int i = 0; i < params.length; i++) {
                if (Strings.isNotEmpty(params[i])) {
                    operationResultList[i + 2] = params[i];
                }
            }
        } else {
            operationResultList = new String[2];
        }
        if (isSucceeded) {
            // The remote log expects "0" for success and "1" for failure.
            operationResultList[0] = "0";
        } else {
            operationResultList[0] = "1";
        }

        // Enum valueOf throws IllegalArgumentException when operation is not an exact constant
        // name. That happens before anything is saved or posted.
        operationResultList[1] = OperationTypeEnum.valueOf(operation).getCode().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("Accept-Language", LocaleContextHolder.getLocale().toString());
        headers.put("Authorization", token);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("operation_event", OperationTypeEnum.valueOf(operation).getCode().toString());
        paramMap.put("component_name", "java_perf");
        paramMap.put("operation_result_list", operationResultList);
        // Each call creates a new file on disk; only its name goes into the payload.
        paramMap.put("random", createFileForCheckPermission());
        paramMap.put("op_ip", ip);

        String param = JsonUtil.toJson(paramMap);
        // The local row is written before the remote post. A failed post is only logged, so the
        // local record remains.
        auditLogRepository.save(Audit.builder()
                .userId(getUser().orElse(ANONYMOUS).getId())
                .ip(ip)
                .operation(operation)
                .resource(resource)
                .isSucceeded(isSucceeded)
                .createTime(Instant.now())
                .build());

        String operationLogUrl =
                defaultUserManagerRemoteConfig.getBaseUrl() + "/framework/api/v1.0/log/operation_logs/";
        saveOperationLog(operationLogUrl, param, headers);
    }

    /**
     * Sends the JSON with UTF-8 encoding. Only status 200 counts as success. An empty response
     * Optional logs nothing, and an IOException is logged without being rethrown.
     */
    private void saveOperationLog(String operationLogUrl, String param, Map<String, Object> headers) {
        try {
            HttpEntity httpEntity =
                    EntityBuilder.create()
                            .setText(param)
                            .setContentEncoding(StandardCharsets.UTF_8.name())
                            .setContentType(ContentType.APPLICATION_JSON)
                            .build();
            Optional<CloseableHttpResponse> closeableHttpResponse =
                    HttpClientUtils.doPost(operationLogUrl, headers, httpEntity, RequestConfig.DEFAULT);
            if (closeableHttpResponse.isPresent()) {
                // try-with-resources closes the response whether or not the status check passes.
                try (CloseableHttpResponse response = closeableHttpResponse.get()) {
                    if (response.getCode() == HttpStatus.OK.value()) {
                        log.info("save operation log success!");
                    } else {
                        log.error("save operation log failed! the url is {}!", operationLogUrl);
                    }
                }
            }
        } catch (IOException e) {
            log.error("save operation log failed! the error info is {}", e);
        }
    }

    private String createFileForCheckPermission() {
        // A 16-character random name, joined to filePath with the platform separator.
        String fileName = RandomStringGenerator.generate(16);
        String path = filePath + File.separator + fileName;

        try {
            File file = new File(path);
            // createNewFile returns false when the file already exists. The method logs this and
            // carries on, still restricting permissions and changing ownership.
            if (!file.createNewFile()) {
                log.error("create random file failed!");
            }
            RestrictedFileUtils.setFileReadAndWrite(file);
        } catch (UnsupportedOperationException | IOException e) {
            log.warn("failed to restrict security files. stack trace : ", e);
        }
        // Hands the file to the user and group that started this JVM. A failure is logged, and the
        // name is returned anyway.
        if (!setFileOwnerAndGroup(Path.of(path), javaPerfStartUser, javaPerfStartUserGroup)) {
            log.error("set file {} owner and group failed!", fileName);
        }

        return fileName;
    }

    /**
     * websocket中记录审计日志并抛出异常
     *
     * @param auditOperations 操作名
     * @param exception       异常
     * @param resource        资源列表，使用逗号分隔
     */
    public void throwExceptionAndSaveLog(AuditOperations auditOperations, ThorException exception, String resource) {
        // The exception is built first, then the failed operation is logged with the WebSocket
        // client IP and token. If createLog itself throws, that exception propagates instead of
        // this one.
        WebSocketOperationException webSocketOperationException = new WebSocketOperationException(auditOperations,
                exception);
        // 记录审计日志
        auditLogService.createLog(webSocketConfig.getClientIp(), auditOperations.name(), resource, false,
                webSocketConfig.getWsToken());
        throw webSocketOperationException;
    }

    /**
     * Looks up the group first, then the owner, and applies them in that order. Any IOException
     * from lookup or attribute change makes it return false.
     */
    private boolean setFileOwnerAndGroup(Path path, String owner, String group) {
        final UserPrincipalLookupService lookupService =
                FileSystems.getDefault().getUserPrincipalLookupService();
        final GroupPrincipal groupPrincipal;
        final UserPrincipal userPrincipal;
        try {
            groupPrincipal = lookupService.lookupPrincipalByGroupName(group);
            userPrincipal = lookupService.lookupPrincipalByName(owner);
            PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
            view.setGroup(groupPrincipal);
            view.setOwner(userPrincipal);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
