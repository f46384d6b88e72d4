/*
 * Handles recordings for the current user: listing, deleting, downloading, uploading, reading a
 * raw thread dump and expanding stack traces. A recording id from the path or a query parameter is
 * always checked with Validator.isValidRecordingId before a service sees it, and a bad id is
 * rejected with a localized BadRequestException. List and delete also pass on the flag from
 * PermissionSettingService.checkResourcePermission for JVM_RECORDING, so
 * RecordingManagementService gets the caller's permission with each call. The work itself lives in
 * RecordingManagementService (storage and files) and RecordingAnalyseService (reading contents).
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.dto.RawThreadDump;
import com.huawei.r2d2.be.jfr.util.RecordSuggestionCreatorUtil;
import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.RecordRestParam;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.StacktraceResponse;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.Validator;
import com.huawei.r2d2.be.server.dto.request.IpParamCheck;
import com.huawei.r2d2.be.server.dto.request.UserCheck;
import com.huawei.r2d2.be.server.entity.JvmRecording;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.exception.BadRequestException;
import com.huawei.r2d2.be.server.service.PermissionSettingService;
import com.huawei.r2d2.be.server.service.RecordingAnalyseService;
import com.huawei.r2d2.be.server.service.RecordingManagementService;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.Translator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.constraints.Size;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * controller class for records.
 */
@RestController
@RequestMapping("/api/records")
public class RecordRestApi {
    /**
     * Handles listing, deleting, downloading and uploading recordings.
     */
    @Autowired
    private RecordingManagementService recordingManagementService;

    /**
     * Reads recording contents for the thread-dump and stack-trace endpoints.
     */
    @Autowired
    private RecordingAnalyseService recordingAnalyseService;

    /**
     * Provides the JVM_RECORDING permission flag and the permitted user id used by the list and
     * delete endpoints.
     */
    @Autowired
    private PermissionSettingService permissionSettingService;

    /**
     * To list the current user's records.
     *
     * @return ResourceCollection JvmRecording
     */
    @GetMapping
    public ResourceCollection<JvmRecording> list() {
        // The caller's own id is used, so this overload never lists another user's recordings by
        // request input.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();

        // The second argument is the flag from checkResourcePermission; the /user overload passes
        // false in the same position.
        return recordingManagementService.getJvmRecordingResourceCollection(
                user.getId(),
                permissionSettingService.checkResourcePermission(
                        ResourceNameEnum.JVM_RECORDING.getName()));
    }

    /**
     * To list a user's records, require ADMIN or USER.
     *
     * @param uc the param about user info
     * @return ResourceCollection JvmRecording
     */
    @PostMapping("/user")
    @Secured({"ROLE_ADMIN", "ROLE_USER"})
    public ResourceCollection<JvmRecording> list(@RequestBody @Validated UserCheck uc) {
        // Here the user id comes from the request body and the permission flag is always false,
        // whereas the no-argument list computes it.
        return recordingManagementService.getJvmRecordingResourceCollection(uc.getUserId(), Boolean.FALSE);
    }

    /**
     * To list a user's records by ip, require ADMIN or USER.
     *
     * @param ipParamCheck the param about user info
     * @return ResourceCollection JvmRecording
     */
    @PostMapping("/user/ip")
    @Secured({"ROLE_ADMIN", "ROLE_USER"})
    public ResourceCollection<JvmRecording> list(@RequestBody @Validated IpParamCheck ipParamCheck) {
        // The requested user id first goes through permittedUserId, which picks the id actually
        // queried, and the results are then narrowed by the body's ip.
        return recordingManagementService.getJvmRecordingResourceCollection(
            permissionSettingService.permittedUserId(ResourceNameEnum.JVM_RECORDING.getName(),
                ipParamCheck.getUserId()),
            ipParamCheck.getIp());
    }

    /**
     * The interface to delete a record.
     *
     * @param recordId the id of a record
     */
    @DeleteMapping("/{recordId}")
    @AuditLog(value = AuditOperations.DELETE_RECORD, expression = "${recordId}")
    public void deleteRecord(@PathVariable @Size(max = 48) String recordId) {
        // Checked before any service call, so a malformed id never reaches storage; the @Size
        // limit of 48 applies separately.
        if (!Validator.isValidRecordingId(recordId)) {
            throw new BadRequestException(Translator.toLocale("recording.id.error"));
        }
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();

        // The permission flag is computed per request and passed with the caller, so the service
        // decides whether this user may delete the recording.
        recordingManagementService.deleteRecording(
                user,
                recordId,
                permissionSettingService.checkResourcePermission(
                        ResourceNameEnum.JVM_RECORDING.getName()));

        // This cleanup and the locale removal below are keyed by recordId and run only after
        // deleteRecording returns; if the delete throws, both entries stay.
        RecordSuggestionCreatorUtil.removeCallBackConsumer(recordId);

        // remove the JVM locale map
        LocaleUtil.removeSamplingLocale(recordId);
    }

    /**
     * Download a record, require ADMIN or USER.
     *
     * @param recordId the id of the record to be downloaded
     * @param response the param about the server response
     */
    @PostMapping("/actions/download/{recordId}")
    @Secured({"ROLE_ADMIN", "ROLE_USER"})
    @AuditLog(value = AuditOperations.DOWNLOAD_RECORD, expression = "${recordId}")
    public void downloadRecording(@PathVariable String recordId, HttpServletResponse response) {
        // The id is validated before the record lookup that supplies the download file name.
        if (!Validator.isValidRecordingId(recordId)) {
            throw new BadRequestException(Translator.toLocale("recording.id.error"));
        }
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // The stored record is fetched only to name the file in the Content-Disposition header.
        JvmRecording record = recordingManagementService.getJvmRecord(recordId);

        // Both headers are set before downloadRecording writes the body, because headers can no
        // longer change once the response is committed.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename=" + record.getName());
        // The service writes the file bytes straight into the response; the method returns void,
        // so Spring adds no body of its own.
        recordingManagementService.downloadRecording(user, recordId, response);
    }

    /**
     * the method to upload recordings, require ADMIN or USER.
     *
     * @param multipartFile  jfr file
     * @param httpServletRequest httpServletRequest
     * @return JvmRecording
     */
    @PostMapping("/actions/upload")
    @Secured({"ROLE_ADMIN", "ROLE_USER"})
    @AuditLog(value = AuditOperations.UPLOAD_RECORD, expression = "${@return.id}")
    public JvmRecording uploadRecordings(@RequestParam("file") MultipartFile multipartFile,
                                         HttpServletRequest httpServletRequest) {
        // The audit expression ${@return.id} reads the id of the returned JvmRecording, so the
        // audit entry depends on the upload returning rather than throwing.
        return recordingManagementService.uploadRecording(multipartFile, httpServletRequest);
    }

    /**
     * getRawThreadDumpByStartTime
     * @param recordingId recordingId
     * @param startTime startTime
     * @return RawThreadDump
     */
    @GetMapping("/threadDump/{recordingId}/{startTime}")
    public BasicDto getRawThreadDumpByStartTime(
            @PathVariable("recordingId") String recordingId, @PathVariable("startTime") long startTime) {
        // Validation happens before the thread dump content is read, the same as on the other
        // id-bearing endpoints.
        if (!Validator.isValidRecordingId(recordingId)) {
            throw new BadRequestException(Translator.toLocale("recording.id.error"));
        }
        String content = recordingAnalyseService.readThreadDumpContent(recordingId, startTime);
        // startTime from the path is echoed back in the result; the second constructor argument is
        // passed as an empty string.
        return new RawThreadDump(startTime, "", content);
    }

    /**
     * get StackTrace V2.
     *
     * @param request the servlet request context
     * @return stack trace response
     */
    @GetMapping("/actions/stacktrace/v2")
    public Result<StacktraceResponse> getStackTraceV2(HttpServletRequest request) {
        // Each of the six parameters is required, and a missing one throws NullPointerException.
        // That is a RuntimeException, so ResponseExceptionHandler's catch-all returns a generic
        // 400. An empty value such as recordId= passes this step.
        String recordId = Objects.requireNonNull(request.getParameter("recordId"));
        String type = Objects.requireNonNull(request.getParameter("eventType"));
        String index = Objects.requireNonNull(request.getParameter("index"));
        String nodeId = Objects.requireNonNull(request.getParameter("nodeId"));
        String expandType = Objects.requireNonNull(request.getParameter("expandType"));
        String key = Objects.requireNonNull(request.getParameter("key"));

        // The id check comes after all six parameters are read, so a missing parameter fails
        // before a bad id does.
        if (!Validator.isValidRecordingId(recordId)) {
            throw new BadRequestException(Translator.toLocale("recording.id.error"));
        }

        // Collects the query parameters into one object for the analyse service; index and key
        // stay strings.
        RecordRestParam recordRestParam = new RecordRestParam();
        recordRestParam.setRecordId(recordId);
        recordRestParam.setRecordType(type);
        recordRestParam.setIndex(index);
        // Parsed by hand, so a non-number such as "abc" throws NumberFormatException. It reaches
        // the generic RuntimeException handler rather than the type-mismatch handler.
        recordRestParam.setNodeId(Integer.parseInt(nodeId));
        recordRestParam.setExpandType(expandType);
        recordRestParam.setKey(key);
        return recordingAnalyseService.getStackTraceV2(recordRestParam);
    }
}
