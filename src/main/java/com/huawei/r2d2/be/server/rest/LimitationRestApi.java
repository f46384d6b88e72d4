/*
 * Serves the caller's limitation settings under /api/limitation, with two reads (all records, or
 * one type) plus create and update. Every handler takes the authenticated principal from
 * SecurityContextHolderWrapper and passes it, with the request data, to LimitationService. The
 * controller returns the service's Result unchanged. The two writes are audit-logged with the
 * body's limitationType, limitationTimes and limitationRecords fields.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.LimitationParam;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.service.LimitationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * LimitationRestApi
 */
@RestController
@RequestMapping("/api/limitation")
@ResponseBody
public class LimitationRestApi {
    /**
     * Injected by Spring; all four endpoints delegate their work and their result to this service.
     */
    @Autowired
    private LimitationService limitationService;

    /**
     * getLimitationRecord
     *
     * @return Result
     */
    @GetMapping
    public Result<?> getLimitationRecord() {
        // The owner passed on is always the authenticated caller and never a value taken from the
        // request.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        return limitationService.findByOwner(user);
    }

    /**
     * getLimitationRecord
     *
     * @param limitationType limitationType
     * @return Result
     */
    @GetMapping("/{limitationType}")
    public Result<?> getLimitationRecord(@PathVariable("limitationType") String limitationType) {
        // limitationType is passed on as the raw path string; this method does not check it.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        return limitationService.findByOwnerIdAndType(user, limitationType);
    }

    /**
     * createLimitation
     *
     * @param params LimitationParam
     * @return Result
     */
    @PostMapping
    @AuditLog(value = AuditOperations.ADD_LIMITATION, expression =
            "${params.limitationType},${params.limitationTimes},${params.limitationRecords}")
    public Result<?> createLimitation(@Validated @RequestBody LimitationParam params) {
        // Because of @Validated, body constraints are checked before this runs; a failure reaches
        // ResponseExceptionHandler's MethodArgumentNotValidException handler and returns a 400
        // ArgumentCheckFailed body.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        return limitationService.createLimitation(user, params);
    }

    /**
     * updateLimitation
     *
     * @param id id
     * @param params LimitationParam
     * @return Result
     */
    @PostMapping("/{id}")
    @AuditLog(value = AuditOperations.UPDATE_LIMITATION, expression =
            "${params.limitationType},${params.limitationTimes},${params.limitationRecords}")
    public Result<?> updateLimitation(@PathVariable("id") long id, @Validated @RequestBody LimitationParam params) {
        // Updates use POST on /{id} rather than PUT; the body is validated the same way as on
        // create.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // The path id overwrites any id sent in the body, so the record updated is always the one
        // named in the URL.
        params.setId(id);
        return limitationService.updateLimitation(user, params);
    }
}
