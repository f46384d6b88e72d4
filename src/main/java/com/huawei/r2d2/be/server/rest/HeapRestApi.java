/*
 * Serves heap recordings addressed by heap id alone, under /api/heap, without any guardian or JVM
 * context. The listing, query, fetch, upload, download and delete handlers require ROLE_ADMIN or
 * ROLE_USER and take the caller from SecurityContextHolderWrapper. The analysis handlers call the
 * same HeapDumpService methods as the guardian-scoped API, passing null for the guardian and JVM
 * ids. As list shows, a true HEAP_RECORDING permission flag widens the caller's view from their
 * own recordings to all recordings.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.PageParam;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.Shortest2RootCollection;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.hprof.DomParam;
import com.huawei.r2d2.be.server.dto.hprof.GcDomInfo;
import com.huawei.r2d2.be.server.dto.hprof.GcHistogram;
import com.huawei.r2d2.be.server.dto.hprof.GcInstance;
import com.huawei.r2d2.be.server.dto.hprof.GcPath2RootInfo;
import com.huawei.r2d2.be.server.dto.hprof.GcPath2RootParam;
import com.huawei.r2d2.be.server.dto.hprof.GcShortest2GcRootInfo;
import com.huawei.r2d2.be.server.dto.hprof.GcShortest2GcRootParam;
import com.huawei.r2d2.be.server.dto.hprof.HistogramRequestParam;
import com.huawei.r2d2.be.server.dto.request.IpParamCheck;
import com.huawei.r2d2.be.server.dto.request.UserCheck;
import com.huawei.r2d2.be.server.entity.HeapRecording;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.service.HeapDumpService;
import com.huawei.r2d2.be.server.service.PermissionSettingService;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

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

@Slf4j
@RestController
@RequestMapping("/api/heap")
public class HeapRestApi {
  @Autowired private HeapDumpService heapDumpService;

  @Autowired private PermissionSettingService permissionSettingService;

  @GetMapping("/actions/list")
  @Secured({"ROLE_ADMIN", "ROLE_USER"})
  public Result<List<HeapRecording>> list() {
    final ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
    List<HeapRecording> heapRecordings;
    // Without the resource permission the caller gets only recordings under their own user id;
    // with it, every recording is returned regardless of owner.
    if (!permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName())) {
      heapRecordings = heapDumpService.findByUserId(user.getId());
    } else {
      heapRecordings = heapDumpService.findAllRecords();
    }
    return Result.success(heapRecordings);
  }

  @PostMapping("/actions/query")
  @Secured({"ROLE_ADMIN", "ROLE_USER"})
  public Result<List<HeapRecording>> query(@RequestBody @Validated UserCheck userCheck) {
    // The user id from the body goes through permittedUserId first, so the id actually searched is
    // whatever the permission service yields for this caller.
    List<HeapRecording> heapRecordings = heapDumpService.findByUserId(
        permissionSettingService.permittedUserId(ResourceNameEnum.HEAP_RECORDING.getName(), userCheck.getUserId()));
    return Result.success(heapRecordings);
  }

  @PostMapping("/actions/query/ip")
  @Secured({"ROLE_ADMIN", "ROLE_USER"})
  public Result<List<HeapRecording>> query(@RequestBody @Validated IpParamCheck ipParamCheck) {
    List<HeapRecording> heapRecordings =
        heapDumpService.findByUserIdAndIp(
            permissionSettingService.permittedUserId(ResourceNameEnum.HEAP_RECORDING.getName(),
                ipParamCheck.getUserId()),
            ipParamCheck.getIp());
    return Result.success(heapRecordings);
  }

  @GetMapping("/actions/record/{heapId}")
  @Secured({"ROLE_ADMIN", "ROLE_USER"})
  public Result<HeapRecording> find(@PathVariable String heapId) {
    final ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
    // The caller is passed along with the id so the service can judge access to that one
    // recording.
    return Result.success(heapDumpService.findByRecordId(heapId, user));
  }

  @PostMapping("/actions/upload")
  @Secured({"ROLE_ADMIN", "ROLE_USER"})
  @AuditLog(
          value = AuditOperations.HEAP_DUMP_UPLOAD,
          expression = "${@return.alias},${@return.id}")
  public HeapRecording uploadRecordings(@RequestParam("file") MultipartFile multipartFile) {
    // The multipart part must be named "file"; the service stores it and builds the HeapRecording
    // that is returned.
    return heapDumpService.uploadRecording(multipartFile);
  }

  @PostMapping("/actions/download/{heapId}")
  @Secured({"ROLE_ADMIN", "ROLE_USER"})
  @AuditLog(
          value = AuditOperations.HEAP_DUMP_DOWNLOAD,
          expression = "${heapId}")
  public void downloadRecording(
      @PathVariable("heapId") String heapId, HttpServletResponse response) {
    final ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
    heapDumpService.downloadRecording(user, heapId, response);
  }

  @DeleteMapping("/actions/delete/{heapId}")
  @Secured({"ROLE_ADMIN", "ROLE_USER"})
  @AuditLog(
      value = AuditOperations.HEAP_DUMP_DELETE,
      expression = "${heapId}")
  public Result<Void> deleteHeapRecord(@PathVariable("heapId") String heapId) {
    final ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
    // Owner and permission flag both go to the service, which decides whether this caller may
    // delete the record.
    return heapDumpService.deleteHeapRecord(
        heapId,
        user,
        permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName()));
  }

  @PostMapping("{heapId}/query/histogram")
  public ResourceCollection<GcHistogram> getHistogram(
      @PathVariable("heapId") String heapId,
      @Validated @RequestBody HistogramRequestParam pageParam) {
    // The guardian and JVM ids are null because recordings here are looked up by heap id only.
    return heapDumpService.findHistogram(
        null,
        null,
        heapId,
        pageParam,
        permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName()));
  }

  /**
   * Unlike the /query/shortest2root mapping, this pattern and the histogram, objects and path2root
   * ones lack a leading slash; Spring resolves them under /api/heap all the same.
   */
  @PostMapping("{heapId}/query/domtree")
  public ResourceCollection<GcDomInfo> getDominateSubNode(
      @PathVariable String heapId, @Validated @RequestBody DomParam domParam) {
    return heapDumpService.findDominate(
        null, null, heapId, domParam, permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName()));
  }

  @PostMapping("/{heapId}/query/shortest2root")
  public Shortest2RootCollection<GcShortest2GcRootInfo> shortest2Root(
      @PathVariable String heapId,
      @Validated @RequestBody GcShortest2GcRootParam gcShortest2GCRootParam) {
    return heapDumpService.findShortest2Root(
        null,
        null,
        heapId,
        gcShortest2GCRootParam,
        permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName()));
  }

  @PostMapping("{heapId}/classes/{classId}/query/objects")
  public ResourceCollection<GcInstance> findInstInfoByClassId(
      @PathVariable String heapId, @PathVariable Integer classId, @RequestBody PageParam pageParam) {
    // The page body is not validated here, matching the guardian-scoped class-id query.
    return heapDumpService.findInstInfoByClassId(
        heapId, classId, pageParam, permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName()));
  }

  @PostMapping("{heapId}/query/path2root")
  public Result<List<GcPath2RootInfo>> path2Root(
      @PathVariable String heapId, @Validated @RequestBody GcPath2RootParam gcPath2RootParam) {
    // As in the guardian-scoped version, path-to-root takes no permission flag and only the heap
    // id and body reach the service.
    return heapDumpService.findPath2Root(heapId, gcPath2RootParam);
  }
}
