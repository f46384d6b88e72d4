/*
 * Exposes JIT and bytecode inspection endpoints under /api/hotspot; each one forwards directly to
 * HotspotService, keyed by JVM id and, where needed, guardian id. Because the class is annotated
 * @Validated, Spring's method validation enforces the @Min, @Max and @NotNull constraints on the
 * handler parameters before the handler body runs.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.hotspot.DisassembleInfo;
import com.huawei.r2d2.be.server.dto.hotspot.HotPageParam;
import com.huawei.r2d2.be.server.dto.hotspot.Interpreter;
import com.huawei.r2d2.be.server.service.HotspotService;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Validated
@RestController
@RequestMapping("/api/hotspot")
public class HotspotRestApi {
  @Autowired private HotspotService hotspotService;

  /**
   * methodType defaults to 0 and must be between 0 and 5, and version defaults to 0 and must not
   * be negative; a request with methodType=6 is rejected before the service is called.
   */
  @GetMapping("jvms/{jvmId}/methods/{methodId}/disassemble")
  public Result<DisassembleInfo> queryDisassembleInfo(
      @PathVariable String jvmId,
      @PathVariable String methodId,
      @RequestParam(defaultValue = "0") @Max(5) @Min(0) int methodType,
      @RequestParam(defaultValue = "0") @Min(0) int version) {
    // A null page parameter is what separates this call from the v2 endpoint, which sends a body.
    return hotspotService.queryDisassembleInfo(jvmId, methodId, methodType, version, null);
  }

  /**
   * Applies the same parameter bounds as the GET form, but adds a validated HotPageParam body for
   * paging or filtering the result.
   */
  @PostMapping("jvms/{jvmId}/methods/{methodId}/disassemble/v2")
  public Result<DisassembleInfo> queryDisassembleInfoV2(
      @PathVariable String jvmId,
      @PathVariable String methodId,
      @RequestParam(defaultValue = "0") @Max(5) @Min(0) int methodType,
      @RequestParam(defaultValue = "0") @Min(0) int version,
      @RequestBody @Validated HotPageParam param) {
    return hotspotService.queryDisassembleInfo(jvmId, methodId, methodType, version, param);
  }

  @PostMapping("jvms/{jvmId}/byteCodes/{byteCode}/interpreter")
  public Result<Interpreter> queryByteCodesNative(
      @PathVariable String jvmId,
      @PathVariable String byteCode,
      @Validated @RequestBody HotPageParam param) {
    return hotspotService.queryByteCodeDisassemble(jvmId, byteCode, param);
  }

  /**
   * className is required; without it the request fails validation before getMethods runs.
   */
  @GetMapping("jvms/{jvmId}/guardian/{guardianId}/queryMethods")
  public Result<List<String>> queryMethods(
      @PathVariable String jvmId,
      @PathVariable String guardianId,
      @NotNull @RequestParam("className") String className) {
    return hotspotService.getMethods(jvmId, guardianId, className);
  }

  /**
   * The audit entry records only the guardian id, even though the JVM id is also part of the path.
   */
  @AuditLog(
          value = AuditOperations.STOP_METHOD_TRACING,
          expression = "${guardianId}")
  @DeleteMapping("/{jvmId}/guardian/{guardianId}/methodTracig")
  public Result<Boolean> stopMethodTracing(
      @PathVariable String jvmId, @PathVariable String guardianId) {
    return hotspotService.stopMethodTracing(jvmId, guardianId);
  }

  /**
   * Takes no parameters; the list comes entirely from the service.
   */
  @GetMapping("/filterPackages")
  public Result<List<String>> queryDefaultFilteredPackages() {
    return hotspotService.queryDefaultFilteredPackages();
  }

  @GetMapping("jvms/{jvmId}/guardian/{guardianId}/queryClassName")
  public Result<List<String>> queryClassName(
      @PathVariable String jvmId, @PathVariable String guardianId) {
    return hotspotService.queryAllClassName(jvmId, guardianId);
  }
}
