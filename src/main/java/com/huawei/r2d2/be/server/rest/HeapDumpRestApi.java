/*
 * Exposes guardian- and JVM-scoped heap-dump analysis and management endpoints under
 * /api/guardians. Each handler first calls AuthorizationUtil on the guardian id: read rights for
 * queries, snapshot saves and deletes, and update rights for stopping a dump. It then hands the
 * path values and validated body to HeapDumpService or HeapDumpManagementService. Query handlers
 * also pass a flag from PermissionSettingService for the heap-recording resource, so the service
 * can decide how widely the caller may see. The save-recording handler adds its own checks on the
 * alias and on the caller's recording count before persisting.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.server.auth.AuthorizationUtil;
import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.PageParam;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.SettingConfig;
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
import com.huawei.r2d2.be.server.dto.hprof.HeapRecordingDto;
import com.huawei.r2d2.be.server.dto.hprof.HistogramComparisonPage;
import com.huawei.r2d2.be.server.dto.hprof.HistogramRequestParam;
import com.huawei.r2d2.be.server.dto.hprof.ListObjectParam;
import com.huawei.r2d2.be.server.entity.HeapRecording;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.service.FileService;
import com.huawei.r2d2.be.server.service.HeapDumpManagementService;
import com.huawei.r2d2.be.server.service.HeapDumpService;
import com.huawei.r2d2.be.server.service.PermissionSettingService;
import com.huawei.r2d2.be.server.service.Settings;

import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/guardians")
public class HeapDumpRestApi {
  /**
   * Does all heap analysis and snapshot persistence for this controller; the handlers only check
   * rights and forward arguments.
   */
  @Autowired private HeapDumpService heapDumpService;

  @Autowired private HeapDumpManagementService heapDumpManagementService;

  @Autowired private FileService fileService;

  @Autowired private PermissionSettingService permissionSettingService;

  /**
   * Read only by saveRecording, for the per-user recording limit.
   */
  @Autowired private Settings settings;

  @Autowired private AuthorizationUtil authorizationUtil;

  @PostMapping("/{guardianId}/jvms/{jvmId}/heaps/{heapId}/histogram")
  public ResourceCollection<GcHistogram> getHistogram(
      @PathVariable("guardianId") @Size(max = 48) String guardianId,
      @PathVariable("jvmId") String jvmId,
      @PathVariable("heapId") String heapId,
      @Validated @RequestBody HistogramRequestParam pageParam) {
    // The guardian check runs first, so the service is reached only after it returns.
    authorizationUtil.guardianReadPermission(guardianId);
    // The last argument is checkResourcePermission for HEAP_RECORDING, computed fresh on each
    // request; every analysis handler here passes the same flag.
    return heapDumpService.findHistogram(
        guardianId,
        jvmId,
        heapId,
        pageParam,
        permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName()));
  }

  @PostMapping("/{guardianId}/jvms/{jvmId}/heaps/{heapId}/domtree")
  public ResourceCollection<GcDomInfo> getDominateSubNode(
      @PathVariable String guardianId,
      @PathVariable String jvmId,
      @PathVariable String heapId,
      @Validated @RequestBody DomParam domParam) {
    authorizationUtil.guardianReadPermission(guardianId);
    // The dominator-tree request follows the same check-then-forward pattern; DomParam carries
    // whatever node and paging data the service reads.
    return heapDumpService.findDominate(
        guardianId,
        jvmId,
        heapId,
        domParam,
        permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName()));
  }

  @PostMapping("/{guardianId}/jvms/{jvmId}/heaps/{heapId}/shortest2root")
  public Shortest2RootCollection<GcShortest2GcRootInfo> shortest2Root(
      @PathVariable String guardianId,
      @PathVariable String jvmId,
      @PathVariable String heapId,
      @Validated @RequestBody GcShortest2GcRootParam gcShortest2GCRootParam) {
    authorizationUtil.guardianReadPermission(guardianId);
    return heapDumpService.findShortest2Root(
        guardianId,
        jvmId,
        heapId,
        gcShortest2GCRootParam,
        permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName()));
  }

  /**
   * Uses the guardian read check, not the update check, before the service saves the snapshot.
   */
  @PutMapping("/{guardianId}/jvms/{jvmId}/heaps/{heapId}")
  public Result<Void> saveHeapSnapshot(
      @PathVariable @Size(max = 48) String guardianId,
      @PathVariable String jvmId,
      @PathVariable String heapId) {
    authorizationUtil.guardianReadPermission(guardianId);
    return heapDumpService.saveHeapSnapshot(guardianId, jvmId, heapId);
  }

  /**
   * heapIds arrives as a single query-string value and is passed unchanged; any splitting into
   * several ids happens in the service.
   */
  @DeleteMapping("/{guardianId}/jvms/{jvmId}/heaps")
  public Result<Void> delHeapSnapshot(
      @PathVariable @Size(max = 48) String guardianId,
      @PathVariable String jvmId,
      @RequestParam String heapIds) {
    authorizationUtil.guardianReadPermission(guardianId);
    return heapDumpService.deleteHeapSnapshot(guardianId, jvmId, heapIds);
  }

  @PostMapping("/{guardianId}/heaps/{heapId}/classes")
  public ResourceCollection<GcInstance> findInstInfoByClassName(
      @PathVariable @Size(max = 48) String guardianId,
      @PathVariable String heapId,
      @Validated @RequestBody ListObjectParam pageParam) {
    authorizationUtil.guardianReadPermission(guardianId);
    // The class name is taken from the body, and the whole body is passed too, so one object
    // supplies both the filter and the paging fields.
    return heapDumpService.findInstInfoByClassName(
        heapId,
        pageParam.getClassName(),
        pageParam,
        permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName()));
  }

  @PostMapping("/{guardianId}/heaps/{heapId}/classes/{classId}")
  public ResourceCollection<GcInstance> findInstInfoByClassId(
      @PathVariable @Size(max = 48) String guardianId,
      @PathVariable String heapId,
      @PathVariable Integer classId,
      @RequestBody PageParam pageParam) {
    authorizationUtil.guardianReadPermission(guardianId);
    // The class is named here by its numeric id from the path rather than by name, and the plain
    // PageParam body carries no @Validated.
    return heapDumpService.findInstInfoByClassId(
        heapId,
        classId,
        pageParam,
        permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName()));
  }

  @PostMapping("/{guardianId}/heaps/{currentHeapId}/{prevHeapId}/compare/histogram")
  public HistogramComparisonPage comparingHistogram(
      @PathVariable @Size(max = 48) String guardianId,
      @PathVariable String currentHeapId,
      @PathVariable String prevHeapId,
      @Validated @RequestBody HistogramRequestParam pageParam) {
    authorizationUtil.guardianReadPermission(guardianId);
    // Argument order matters: the current heap id goes first and the previous one second, so
    // swapping the path segments reverses the comparison.
    return heapDumpService.comparingHistogram(
            currentHeapId,
            prevHeapId,
            pageParam,
            permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName()));
  }

  /**
   * Spring binds path variables by name, so heapId and jvmId map correctly despite their order in
   * the signature.
   */
  @PostMapping("/{guardianId}/jvms/{jvmId}/heaps/{heapId}/path2root")
  public Result<List<GcPath2RootInfo>> path2Root(
      @PathVariable @Size(max = 48) String guardianId,
      @PathVariable String heapId,
      @PathVariable String jvmId,
      @Validated @RequestBody GcPath2RootParam gcPath2RootParam) {
    authorizationUtil.guardianReadPermission(guardianId);
    // Only heapId and the body reach the service; jvmId is bound but not forwarded, and no
    // permission flag is passed.
    return heapDumpService.findPath2Root(heapId, gcPath2RootParam);
  }

  /**
   * The audit expression records guardian id then heap id, each resolved from the parameter of
   * that name.
   */
  @PostMapping("/{guardianId}/stopHeapDump/{heapId}")
  @AuditLog(
      value = AuditOperations.HEAP_DUMP_STOP,
      expression = "${guardianId},${heapId}")
  public Result<?> stopHeapDump(
      @PathVariable String heapId, @PathVariable @Size(max = 48) String guardianId) {
    // The principal is read so that its id can go to the service along with the heap and guardian.
    ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
    // Stopping a dump needs update rights on the guardian, unlike the read-only handlers.
    authorizationUtil.guardianUpdatePermission(guardianId);
    return heapDumpManagementService.stopHeapDump(user.getId(), heapId, guardianId);
  }

  /**
   * The audit expression reads the heap id from the path and the alias from the request body.
   */
  @PostMapping("/{guardianId}/jvms/{jvmId}/heaps/{heapId}/save")
  @AuditLog(
          value = AuditOperations.HEAP_DUMP_SAVE,
          expression = "${heapId},${heapRecordingDto.alias}")
  public Result<HeapRecording> saveRecording(
          @PathVariable("guardianId") @Size(max = 48) String guardianId,
          @PathVariable("jvmId") String jvmId,
          @PathVariable("heapId") String heapId,
          @Validated @RequestBody HeapRecordingDto heapRecordingDto) {
    authorizationUtil.guardianReadPermission(guardianId);
    // The pattern requires a leading ASCII letter followed by 5 to 127 word characters, dots, plus
    // signs, hyphens, parentheses or whitespace. That gives 6 to 128 characters in total: "heapA1"
    // fits, while "ab" is too short and "1heap" starts with a digit.
    String regex = "^[a-zA-Z][\\w\\.\\+\\-\\(\\)\\s]{5,127}$";
    if (!fileService.isValidFileName(heapRecordingDto.getAlias(), regex)) {
      // A rejected alias ends the request with 400 before any count or save happens.
      throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.HEAP_NAME_INVALID);
    }
    final ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();

    // The count is per user only, not per guardian or JVM, so recordings saved through any
    // guardian all count toward one limit.
    final int count = heapDumpService.countHeapFileByUser(user.getId());

    final int maxLimit = settings.getInt(SettingConfig.HEAP_MAX_COUNT);
    // The limit is inclusive: with a limit of 10, a user who already has 10 recordings is refused
    // and one with 9 may save a tenth.
    if (count >= maxLimit) {
      throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.HEAP_RECORDING_REACH_LIMIT);
    }
    return heapDumpService.saveHeapRecording(guardianId, jvmId, heapId, heapRecordingDto);
  }
}
