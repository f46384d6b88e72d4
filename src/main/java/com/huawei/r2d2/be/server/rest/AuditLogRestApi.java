/*
 * Serves audit records over REST through three endpoints: a paged read capped at 2000 records, a
 * write for button-click notifications, and a check for flame-graph downloads. The read picks
 * between all records and the caller's own using a resource permission check. It then shapes the
 * page into a ResourceCollection. The check loads the JVM by id and compares its profiling state
 * and occupying user against the current user from AuditLogService. Validation problems come back
 * as Result failures rather than exceptions.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.AuditLogParams;
import com.huawei.r2d2.be.server.dto.OperationLogParams;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.entity.Audit;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.ProfileState;
import com.huawei.r2d2.be.server.enums.AuditLogEvent;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.repository.AuditLogRepository;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.service.AuditLogService;
import com.huawei.r2d2.be.server.service.PermissionSettingService;
import com.huawei.thor.profiler.util.Strings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.constraints.Min;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpHeaders;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * AuditLogRestApi
 */
@RestController
@RequestMapping("/api/audits")
public class AuditLogRestApi {
    /**
     * 记录最大条数
     */
    private static final int MAX_RECORDS = 2000;

    /**
     * Both repositories and the service come in through the constructor. The permission service is
     * field-injected, so it is only set after construction.
     */
    private final AuditLogRepository auditLogRepository;

    /**
     * Supplies the client IP, the current user and log creation for the endpoints below.
     */
    private AuditLogService auditLogService;

    /**
     * Read only in check, to load the JVM named in a flame-graph request.
     */
    private JvmRepository jvmRepository;

    @Autowired
    private PermissionSettingService permissionSettingService;

    public AuditLogRestApi(AuditLogRepository auditLogRepository, AuditLogService auditLogService,
                           JvmRepository jvmRepository) {
        this.auditLogRepository = auditLogRepository;
        this.auditLogService = auditLogService;
        this.jvmRepository = jvmRepository;
    }

    /**
     * 查询审计日志
     * 
     * @param page 页码
     * @param size 分页大小
     * @return 审计日志列表
     */
    @GetMapping
    public ResourceCollection<Audit> logs(@RequestParam(defaultValue = "0") @Min(0) int page,
        @RequestParam(defaultValue = "10") @Min(1) int size) {
        // The principal is read up front, but only its id is used, and only on the branch without
        // the audit permission.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        Page<Audit> auditLogPage;
        // Newest first: sorted descending on createTime, with page numbers starting at 0.
        Pageable pageRequest = PageRequest.of(page, size, Sort.by(Sort.Direction.DESC, "createTime"));
        // Holders of the audit resource permission see every user's records. Everyone else gets
        // only records whose userId matches their own.
        if (permissionSettingService.checkResourcePermission(ResourceNameEnum.AUDIT.getName())) {
            auditLogPage = auditLogRepository.findAll(pageRequest);
        } else {
            auditLogPage = auditLogRepository.findByUserIdOrderByCreateTime(user.getId(), pageRequest);
        }
        // Pages start at 0: with size 10, page 200 starts at record 2000, past the cap.
        int minQuery = page * size;
        //超过记录数
        if (minQuery >= MAX_RECORDS) {
            // The repository has already been queried, but a page at or past the cap is answered
            // with no members. totalPages is the cap divided by size with integer division, so
            // size 15 gives 133.
            int maxPage = MAX_RECORDS / size;
            return ResourceCollection.builder().page(page).size(size).totalPages(maxPage)
                .totalElements(MAX_RECORDS).build();
        }
        //表格中的记录总数不少于2000条 显示2000条记录
        if (auditLogPage.getTotalElements() >= MAX_RECORDS) {
            // When 2000 or more records exist, the reported totals are clamped to the cap while
            // this page's content is still returned. For example, 5000 records at size 30 report
            // 66 pages and 2000 elements.
            int maxPage = MAX_RECORDS / size;
            return ResourceCollection.builder().page(page).size(size).totalPages(maxPage)
                .totalElements(MAX_RECORDS).members(auditLogPage.getContent()).build();
        }
        // Below the cap, the repository's own totals pass through unchanged.
        return ResourceCollection.builder().page(page).size(size).totalPages(auditLogPage.getTotalPages())
            .totalElements(auditLogPage.getTotalElements()).members(auditLogPage.getContent()).build();
    }

    /**
     * 添加审计日志
     * 
     * @param request httpServletRequest
     * @param auditLogParams 参数
     * @return 参数校验
     */
    @PostMapping("/addAuditLog")
    @AuditLog(value = AuditOperations.DOWNLOAD_FLAME_GRAPH, expression = "")
    public Result<Boolean> addAuditLog(HttpServletRequest request,
                                          @Validated @RequestBody AuditLogParams auditLogParams) {
        // The response is only check's verdict; nothing is written to the repository in this
        // method.
        return check(auditLogParams);
    }

    /**
     * 保存按钮点击事件通知
     * 
     * @param request HttpServletRequest
     * @param params OperationLogParams
     * @return boolean
     */
    @PostMapping("/saveAuditLog")
    public Result saveAuditLog(HttpServletRequest request,
                               @Validated @RequestBody OperationLogParams params) {
        // Records the client IP, the operation enum's name, the resource from the body, a success
        // flag fixed at true and the raw Authorization header.
        auditLogService.createLog(auditLogService.getIpAddress(request),
            params.getAuditOperations().name(),
            params.getResource(),
            true,
            request.getHeader(HttpHeaders.AUTHORIZATION));
        // Reports success once createLog returns; an exception from it propagates instead.
        return Result.success(true);
    }

    /**
     * 校验参数信息
     * 
     * @param auditLogParams 参数信息
     * @return 结果
     */
    private Result<Boolean> check(AuditLogParams auditLogParams) {
        // A missing event is the only check applied to every event type.
        AuditLogEvent logEvent = auditLogParams.getLogEvent();
        if (logEvent == null) {
            return Result.failure("logEvent 参数为空。");
        }
        // Only flame-graph downloads are checked further; any other non-null event falls through
        // to success(true).
        if (logEvent == AuditLogEvent.DOWNLOAD_FLAME_GRAPH) {
            String jvmId = auditLogParams.getJvmId();
            if (Strings.isNullOrEmpty(jvmId)) {
                return Result.failure("jvmId 参数为空。");
            }
            // An unknown jvmId is a failure, which is distinct from the success(false) returned
            // below.
            Optional<Jvm> jvmOptional = jvmRepository.findById(jvmId);
            if (jvmOptional.isEmpty()) {
                return Result.failure("目标jvm不存在。");
            }
            // Fetched before the state test, but read only in the ownership test.
            Optional<ThorUserDetails> userDetails = auditLogService.getUser();
            Jvm jvm = jvmOptional.get();
            // A JVM that is not profiling yields a successful Result carrying false, rather than a
            // failure.
            if (jvm.getProfileState() != ProfileState.PROFILING) {
                return Result.success(false);
            }
            // An unoccupied JVM passes. An occupied one passes only when its occupant id equals
            // the current user's id.
            if (jvm.getOccupiedBy() != null && !jvm.getOccupiedBy().equals(userDetails.get().getId())) {
                return Result.failure("非法的操作用户。");
            }
        }
        return Result.success(true);
    }
}
