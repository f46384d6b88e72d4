/*
 * Serves stored GC-log analysis results for one recording. Each file reader resolves the
 * recording's parse directory through getDirPath, which first checks that the recording exists,
 * that the caller may read it and that its path lies under the data directory, and then
 * deserializes one object from a named file there. Several readers rescale stored second values to
 * milliseconds rounded to two decimals. The phase readers instead reflect over each detail record
 * to build per-field minimum, maximum, count, sum and average. The remaining methods list a user's
 * recordings with namespace and pod name from the JVM repository, and localize stored suggestions;
 * the only shared state is the injected collaborators.
 */
package com.huawei.r2d2.be.server.service;

import static java.math.RoundingMode.HALF_UP;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.Optional.ofNullable;

import com.google.common.util.concurrent.AtomicDouble;
import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.dto.GCCause;
import com.huawei.r2d2.be.gc.dto.GCLogMemoryDto;
import com.huawei.r2d2.be.gc.dto.GCLogPause;
import com.huawei.r2d2.be.gc.dto.GcLogEventStatistic;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.dto.GcLogPhaseParallelDto;
import com.huawei.r2d2.be.gc.dto.GcLogPhaseSerialDto;
import com.huawei.r2d2.be.gc.dto.PauseInterval;
import com.huawei.r2d2.be.gc.dto.SysMetrics;
import com.huawei.r2d2.be.gc.entity.GcDetail;
import com.huawei.r2d2.be.gc.entity.GcParallelInfo;
import com.huawei.r2d2.be.gc.entity.LinearityInfo;
import com.huawei.r2d2.be.gc.entity.base.ParallelDetail;
import com.huawei.r2d2.be.gc.entity.zgc.GcOldInfo;
import com.huawei.r2d2.be.gc.entity.zgc.ZgcDetail;
import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.entity.GcLogRecording;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.PermissionDenyException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.repository.GcLogRepository;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.thor.api.UserManagementService;
import com.huawei.thor.dto.UserDto;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class GcLogServiceImpl implements GcLogService {
  /**
   * Supplies the recording data directory that bounds every parse path accepted by checkPathValid.
   */
  @Autowired private ThorServerProperties properties;
  @Autowired private GcLogRepository gcLogRepository;
  @Autowired private JvmRepository jvmRepository;
  /**
   * Used here only to confirm that a user exists before their recordings are listed.
   */
  @Autowired private UserManagementService userManagementService;
  /**
   * Decides whether the caller may read any GC log recording rather than only the ones they
   * created.
   */
  @Autowired private PermissionSettingService permissionSettingService;

  /**
   * Returns the stored list with no unit conversion. If the file holds something other than a
   * List, the empty list is returned. Read or class-resolution failures become an internal-error
   * response with the parse error code.
   */
  @Override
  public List<PauseInterval> getPauseInterval(String guardianId, String jvmId, String logId) {
    List<PauseInterval> result = new ArrayList<>();
    // Throws before any file is opened when the recording is missing, the caller lacks access or
    // its parse path lies outside the data directory.
    String dirPath = getDirPath(logId);
    String fileName = dirPath + File.separator + "pauseInterval";
    try (ObjectInputStream ois = SecureObjectInputStream.getInstance(fileName)) {
      Object object = ois.readObject();
      if (object instanceof List) {
        // The cast is unchecked, so element types are not verified here; a mismatch would only
        // surface when elements are read.
        result = (List<PauseInterval>) object;
      }
    } catch (IOException | ClassNotFoundException e) {
      log.error("read gc log PauseInterval error", e);
      throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
    }
    return result;
  }

  /**
   * Only average and maximum pause are converted; for example a stored 0.25 becomes 250.0. Other
   * metrics are returned as stored, and a non-SysMetrics object yields a fresh, empty SysMetrics.
   */
  @Override
  public SysMetrics getMetrics(String guardianId, String jvmId, String logId) {
    SysMetrics result =  new SysMetrics();
    String dirPath = getDirPath(logId);
    String fileName = dirPath + File.separator + "sysMetrics";
    try (ObjectInputStream ois = SecureObjectInputStream.getInstance(fileName)) {
      Object object = ois.readObject();
      if (object instanceof SysMetrics) {
        result = (SysMetrics) object;
        result.setAvgPauseTime(BigDecimal.valueOf(
            result.getAvgPauseTime() * 1000)
            .setScale(2, HALF_UP)
            .doubleValue());
        result.setMaxPauseTime(BigDecimal.valueOf(
            result.getMaxPauseTime() * 1000)
            .setScale(2, HALF_UP)
            .doubleValue());
      }
    } catch (IOException | ClassNotFoundException e) {
      log.error("read gc log SysMetrics error", e);
      throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
    }
    return result;
  }

  /**
   * Same read pattern as the pause-interval reader, with the stored values passed through
   * unchanged.
   */
  @Override
  public List<LinearityInfo> getLinearity(String guardianId, String jvmId, String logId) {
    String dirPath = getDirPath(logId);
    List<LinearityInfo> result = new ArrayList<>();
    String fileName = dirPath + File.separator + "linearity";
    try (ObjectInputStream ois = SecureObjectInputStream.getInstance(fileName)) {
      Object object = ois.readObject();
      if (object instanceof List) {
        result = (List<LinearityInfo>) object;
      }
    } catch (IOException | ClassNotFoundException e) {
      log.error("read gc log Linearity error", e);
      throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
    }
    return result;
  }

  /**
   * The list is returned with one entry more than the file holds, because calculatePercent appends
   * a total row.
   */
  @Override
  public List<GCCause> getGcCauses(String guardianId, String jvmId, String logId) {
    List<GCCause> result = new ArrayList<>();
    String dirPath = getDirPath(logId);
    String fileName = dirPath + File.separator + "gcCause";
    try (ObjectInputStream ois = SecureObjectInputStream.getInstance(fileName)) {
      Object object = ois.readObject();
      if (object instanceof List) {
        result = (List<GCCause>) object;
        // calculatePercent mutates the deserialized entries in place, so it must run exactly once
        // per read.
        calculatePercent(result);
      }
    } catch (IOException | ClassNotFoundException e) {
      log.error("read gc log GCCause error", e);
      throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
    }
    return result;
  }

  /**
   * Keys are kept as stored. Six timing fields of every statistic are multiplied by 1000 and
   * rounded to two places HALF_UP; for example an avgUsedTime of 0.0042 becomes 4.2.
   */
  @Override
  public Map<String, GcLogEventStatistic> getPhaseStatistic(String guardianId, String jvmId, String logId) {
    Map<String, GcLogEventStatistic> result = new HashMap<>();
    String dirPath = getDirPath(logId);
    String fileName = dirPath + File.separator + "phase_statistic";
    try (ObjectInputStream ois = SecureObjectInputStream.getInstance(fileName)) {
      Object object = ois.readObject();
      if (object instanceof Map) {
        result = (Map<String, GcLogEventStatistic>) object;
        result.values().forEach(
            item -> {
              item.setAvgInterval(BigDecimal.valueOf(item.getAvgInterval() * 1000)
                  .setScale(2, HALF_UP)
                  .doubleValue());
              item.setAvgSd(BigDecimal.valueOf(
                  item.getAvgSd() * 1000)
                  .setScale(2, HALF_UP)
                  .doubleValue());
              item.setMinUsedTime(BigDecimal.valueOf(
                  item.getMinUsedTime() * 1000)
                  .setScale(2, HALF_UP)
                  .doubleValue());
              item.setMaxUsedTime(BigDecimal.valueOf(
                  item.getMaxUsedTime() * 1000)
                  .setScale(2, HALF_UP)
                  .doubleValue());
              item.setAvgUsedTime(BigDecimal.valueOf(
                  item.getAvgUsedTime() * 1000)
                  .setScale(2, HALF_UP)
                  .doubleValue());
              item.setSumUsedTime(BigDecimal.valueOf(
                  item.getSumUsedTime() * 1000)
                  .setScale(2, HALF_UP)
                  .doubleValue());
            }
        );
      }
    } catch (IOException | ClassNotFoundException e) {
      log.error("read gc log get Phase Statistic error", e);
      throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
    }
    return result;
  }

  /**
   * Only pauseTime is rescaled per entry; the other fields of each pause pass through.
   */
  @Override
  public List<GCLogPause> getGcPause(String guardianId, String jvmId, String logId) {
    List<GCLogPause> result = new ArrayList<>();
    String dirPath = getDirPath(logId);
    String fileName = dirPath + File.separator + "gcPause";
    try (ObjectInputStream ois = SecureObjectInputStream.getInstance(fileName)) {
      Object object = ois.readObject();
      if (object instanceof List) {
        result = (List<GCLogPause>) object;
        result.forEach(item -> item.setPauseTime(BigDecimal.valueOf(
            item.getPauseTime() * 1000)
            .setScale(2, HALF_UP)
            .doubleValue()));
      }
    } catch (IOException | ClassNotFoundException e) {
      log.error("read gc log get Gc Pause error", e);
      throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
    }
    return result;
  }

  @Override
  public GCLogMemoryDto getMemory(String guardianId, String jvmId, String logId) {
    // These defaults, heap shown and every other area hidden, are what the caller gets when the
    // metrics object is not a SysMetrics or every memory entry is heap-only.
    GCLogMemoryDto result = GCLogMemoryDto.builder()
        .isHeapUsed(true)
        .isSurvivorUsed(false)
        .isOldUsed(false)
        .isMetaspaceUsed(false)
        .isEdenUsed(false)
        .build();
    String dirPath = getDirPath(logId);
    String fileName = dirPath + File.separator + "memory";
    String metricsFileName = dirPath + File.separator + "sysMetrics";
    // Both streams belong to one try-with-resources block and are closed in reverse order of
    // opening.
    try (ObjectInputStream ois = SecureObjectInputStream.getInstance(fileName);
        ObjectInputStream metricsOis = SecureObjectInputStream.getInstance(metricsFileName)) {
      Object metricsObj = metricsOis.readObject();
      // The memory file is read only once the collector metrics are confirmed; otherwise the
      // defaults are returned with no memory list.
      if (metricsObj instanceof SysMetrics) {
        Object object = ois.readObject();
        memoryConvert(result, (SysMetrics) metricsObj, object);
      }
    } catch (IOException | ClassNotFoundException e) {
      log.error("read gc log get Memory error", e);
      throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
    }
    return result;
  }

  /**
   * The raw list is stored first. If the list is empty or every entry is heap-only, anyMatch is
   * false, so the list stays unfiltered and the visibility defaults stay in place.
   */
  private <T> void memoryConvert(GCLogMemoryDto result, SysMetrics sysMetrics, T object) {
    if (object instanceof List<?>) {
      List<GcLogMemoryInfo> memoryInfoList = (List<GcLogMemoryInfo>) object;
      result.setMemoryInfoList(memoryInfoList);
      if (memoryInfoList.stream().anyMatch(item -> !item.isHeapOnly())) {
        // ZGC skips derivation. The young conversion must precede the old one because old usage is
        // computed as heap minus young usage.
        if (!Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.ZGC.name())) {
          youngMemoryConvert(result, sysMetrics);
          oldMemoryConvert(result);
        }
        // Visibility is decided for every collector, ZGC included, once non-heap data exists.
        setMemoryShow(result, sysMetrics);
      }
    }
  }

  // Chooses which memory areas are shown, depending on the garbage collector.
  private void setMemoryShow(GCLogMemoryDto result, SysMetrics sysMetrics) {
    // These are the settings kept by collectors that none of the branches below matches, such as
    // G1 or a missing collector name.
    result.setOldUsed(true);
    result.setMetaspaceUsed(true);
    result.setEdenUsed(true);
    result.setSurvivorUsed(true);
    result.setYoungUsed(false);
    // For generational ZGC, young usage replaces eden and survivor. Metaspace is shown only if at
    // least one entry recorded a metaspace commit.
    if (Objects.nonNull(sysMetrics.getGarbageName())
        && Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.GENERATIONAL_ZGC.name())) {
      if (result.getMemoryInfoList().stream().anyMatch(item -> !isNull(item.getMetaspaceCommit()))) {
        result.setMetaspaceUsed(true);
      } else {
        result.setMetaspaceUsed(false);
      }
      result.setEdenUsed(false);
      result.setSurvivorUsed(false);
      result.setYoungUsed(true);
    }
    // Plain ZGC hides old, eden, survivor and young, leaving the heap and, under the same commit
    // rule, metaspace.
    if (Objects.nonNull(sysMetrics.getGarbageName())
        && Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.ZGC.name())) {
      result.setOldUsed(false);
      if (result.getMemoryInfoList().stream().anyMatch(item -> !isNull(item.getMetaspaceCommit()))) {
        result.setMetaspaceUsed(true);
      } else {
        result.setMetaspaceUsed(false);
      }
      result.setEdenUsed(false);
      result.setSurvivorUsed(false);
      result.setYoungUsed(false);
    }
    // For CMS or PS, young usage is shown. Eden and survivor appear only when some entry has an
    // edenCommit above 0; if all commits are 0, only young usage remains.
    if (Objects.nonNull(sysMetrics.getGarbageName())
        && (Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.CMS.name())
        || Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.PS.name()))) {
      result.setYoungUsed(true);
      result.setSurvivorUsed(false);
      result.setEdenUsed(false);
      if (result.getMemoryInfoList().stream().anyMatch(item -> item.getEdenCommit() > 0)) {
        result.setSurvivorUsed(true);
        result.setEdenUsed(true);
      }
    }
  }

  /**
   * Runs only for G1 or a missing collector name; other collectors keep the young values read from
   * the file. Heap-only entries are dropped. Example: eden before 100 plus survivor before 20
   * gives young before 120, and survivor after 15 gives young after 15.
   */
  private void youngMemoryConvert(GCLogMemoryDto result, SysMetrics sysMetrics) {
    List<GcLogMemoryInfo> memoryInfoList = result.getMemoryInfoList();
    if (isNull(sysMetrics.getGarbageName()) || Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.G1.name())) {
      result.setMemoryInfoList(
          memoryInfoList
              .stream()
              .filter(item -> !item.isHeapOnly())
              .peek(
                  item -> {
                    item.setYoungBeforeGcUsed(item.getEdenBeforeGcUsed() + item.getSurvivorBeforeGcUsed());
                    item.setYoungAfterGcUsed(item.getSurvivorAfterGcUsed());
                  })
              .collect(Collectors.toList()));
    }
  }

  /**
   * If any entry already carries an old-before value, the list is kept whole, heap-only entries
   * included. Otherwise old usage is heap minus young: heap before 500 minus 120 gives 380, and
   * heap after 300 minus 15 gives 285.
   */
  private void oldMemoryConvert(GCLogMemoryDto result) {
    List<GcLogMemoryInfo> memoryInfoList = result.getMemoryInfoList();
    if (memoryInfoList.stream().anyMatch(item -> nonNull(item.getOldBeforeGcUsed()))) {
      result.setMemoryInfoList(memoryInfoList);
    } else {
      result.setMemoryInfoList(
          memoryInfoList
              .stream()
              .filter(item -> !item.isHeapOnly())
              .peek(
                  item -> {
                    item.setOldAfterGcUsed(item.getHeapAfterGcUsed() - item.getYoungAfterGcUsed());
                    item.setOldBeforeGcUsed(item.getHeapBeforeGcUsed() - item.getYoungBeforeGcUsed());
                  })
              .collect(Collectors.toList()));
    }
  }

  /**
   * Entries are keyed by GcDetail field name across all details of the requested phase. Example:
   * values 1.0, 2.0 and 4.0 give min 1.0, max 4.0, times 3, sum 7.0 and average 2.33.
   */
  @Override
  public Map<String, GcLogPhaseSerialDto> getPhaseSerial(
      String guardianId, String jvmId, String logId, String phase) {
    Map<String, GcLogPhaseSerialDto> result = new HashMap<>();
    List<GcDetail> gcDetailList = readGCDetailList(logId);
    gcDetailList.stream()
        .filter(item -> Objects.equals(phase, item.getPhase()))
        .forEach(item -> getSerialFieldsValue(item, result, item.getTag()));
    // Every map entry was counted at least once, so times is at least 1 and the division is
    // defined.
    result
        .values()
        .forEach(
            item ->
                item.setAvgUsedTime(
                    BigDecimal.valueOf(item.getSumUsedTime())
                        .divide(BigDecimal.valueOf(item.getTimes()), 2, HALF_UP)
                        .doubleValue()));
    return result;
  }

  /**
   * Only fields declared on the runtime class are visited, not inherited ones; setAccessible opens
   * private fields. A failure on one field is logged and skipped, and the remaining fields are
   * still aggregated.
   */
  private void getSerialFieldsValue(
      GcDetail obj, Map<String, GcLogPhaseSerialDto> serialDtoMap, String tag) {
    Field[] fields = obj.getClass().getDeclaredFields();
    for (Field field : fields) {
      field.setAccessible(true);
      try {
        serialFieldConvert(obj, serialDtoMap, tag, field);
      } catch (IllegalArgumentException | IllegalAccessException e) {
        log.warn("Gc Log Phase Serial get object filed val fail");
      }
    }
  }

  private void serialFieldConvert(
      GcDetail obj, Map<String, GcLogPhaseSerialDto> serialDtoMap, String tag, Field field)
      throws IllegalAccessException {
    // Field types are compared by name, so only primitive double fields and fields of the named
    // parallel-info type contribute.
    if (Objects.equals(field.getType().getName(), "double")
        || Objects.equals(field.getType().getName(), "com.huawei.r2d2.be.gc.entity.GcParallelInfo")) {
      Object fieldObj = field.get(obj);
      double fieldVal;
      if (fieldObj instanceof GcParallelInfo info) {
        fieldVal = info.getParallelTime();
      } else {
        // The value is turned into text and parsed. A null reference becomes "null" and throws
        // NumberFormatException; as an IllegalArgumentException it is caught by the caller, and
        // the field is skipped for that detail.
        fieldVal = Double.parseDouble("" + field.get(obj));
      }
      // The first detail seen for a field seeds min, max and tag, with sum and times at 0, because
      // the updates below then count that same value once. Tags of later details are not stored.
      GcLogPhaseSerialDto gcLogPhaseSerialDto =
          serialDtoMap.computeIfAbsent(
              field.getName(),
              key -> {
                GcLogPhaseSerialDto tmp = new GcLogPhaseSerialDto();
                tmp.setTag(tag);
                tmp.setMaxUsedTime(fieldVal);
                tmp.setMinUsedTime(fieldVal);
                tmp.setSumUsedTime(0.0);
                tmp.setTimes(0);
                return tmp;
              });
      gcLogPhaseSerialDto.setMinUsedTime(Math.min(fieldVal, gcLogPhaseSerialDto.getMinUsedTime()));
      gcLogPhaseSerialDto.setMaxUsedTime(Math.max(fieldVal, gcLogPhaseSerialDto.getMaxUsedTime()));
      gcLogPhaseSerialDto.setTimes(gcLogPhaseSerialDto.getTimes() + 1);
      gcLogPhaseSerialDto.setSumUsedTime(gcLogPhaseSerialDto.getSumUsedTime() + fieldVal);
    }
  }

  /**
   * For each ParallelDetail field, the result takes the lowest timeMin, the highest timeMax, and
   * the averages of the per-detail timeAvg and timeDiff. Example: timeAvg 2 and 4 with timeDiff 1
   * and 3 give avgUsedTime 3.00 and avgDiff 2.00.
   */
  @Override
  public Map<String, GcLogPhaseParallelDto> getPhaseParallel(String guardianId, String jvmId,
      String logId, String phase) {
    Map<String, GcLogPhaseParallelDto> result = new HashMap<>();
    List<GcDetail> gcDetailList = readGCDetailList(logId);
    gcDetailList.stream()
        .filter(item -> Objects.equals(phase, item.getPhase()))
        .forEach(item -> getParallelFieldsValue(item.getParallelInfo(), result));
    result
        .values()
        .forEach(
            item -> {
              item.setAvgUsedTime(BigDecimal.valueOf(item.getSumAvgUsedTime())
                  .divide(BigDecimal.valueOf(item.getTimes()), 2, HALF_UP)
                  .doubleValue());
              item.setAvgDiff(
                  BigDecimal.valueOf(item.getSumDiff())
                      .divide(BigDecimal.valueOf(item.getTimes()), 2, HALF_UP)
                      .doubleValue());
            });
    return result;
  }

  /**
   * Shared by the serial and parallel phase readers. A non-list object yields an empty list, so
   * those readers return empty maps.
   */
  private List<GcDetail> readGCDetailList(String logId) {
    List<GcDetail> result = new ArrayList<>();
    String dirPath = getDirPath(logId);
    String fileName = dirPath + File.separator + "gcDetail";
    try (ObjectInputStream ois = SecureObjectInputStream.getInstance(fileName)) {
      Object object = ois.readObject();
      if (object instanceof List) {
        result = (List<GcDetail>) object;
      }
    } catch (IOException | ClassNotFoundException e) {
      log.error("read gc log GCCause error", e);
      throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
    }
    return result;
  }

  /**
   * Only fields whose type name is exactly the ParallelDetail class are aggregated; other fields
   * of the parallel info are ignored.
   */
  private void getParallelFieldsValue(
      GcParallelInfo obj, Map<String, GcLogPhaseParallelDto> parallelDtoMap) {
    Field[] fields = obj.getClass().getDeclaredFields();
    for (Field field : fields) {
      field.setAccessible(true);
      try {
        if (Objects.equals(
            field.getType().getName(), "com.huawei.r2d2.be.gc.entity.base.ParallelDetail")) {
          Object fieldObj = field.get(obj);
          parseParallelDetail(parallelDtoMap, field, fieldObj);
        }
      } catch (IllegalArgumentException | IllegalAccessException e) {
        log.warn("Gc Log Phase Serial get object filed val fail");
      }
    }
  }

  private <T> void parseParallelDetail(Map<String, GcLogPhaseParallelDto> parallelDtoMap,
      Field field, T fieldObj) {
    // A null ParallelDetail fails the instanceof check and is neither seeded nor counted.
    if (fieldObj instanceof ParallelDetail info) {
      GcLogPhaseParallelDto gcLogPhaseParallelDto =
          parallelDtoMap.computeIfAbsent(
              field.getName(),
              key -> {
                GcLogPhaseParallelDto tmp = new GcLogPhaseParallelDto();
                tmp.setMaxUsedTime(info.getTimeMax());
                tmp.setMinUsedTime(info.getTimeMin());
                tmp.setSumDiff(0d);
                tmp.setSumAvgUsedTime(0d);
                tmp.setTimes(0);
                return tmp;
              });
      gcLogPhaseParallelDto.setMinUsedTime(Math.min(info.getTimeMin(), gcLogPhaseParallelDto.getMinUsedTime()));
      gcLogPhaseParallelDto.setMaxUsedTime(Math.max(info.getTimeMax(), gcLogPhaseParallelDto.getMaxUsedTime()));
      gcLogPhaseParallelDto.setTimes(gcLogPhaseParallelDto.getTimes() + 1);
      gcLogPhaseParallelDto.setSumAvgUsedTime(gcLogPhaseParallelDto.getSumAvgUsedTime() + info.getTimeAvg());
      gcLogPhaseParallelDto.setSumDiff(gcLogPhaseParallelDto.getSumDiff() + info.getTimeDiff());
    }
  }

  /**
   * Uses the same aggregation as getPhaseSerial, applied to the ZGC detail records of the
   * requested phase.
   */
  @Override
  public Map<String, GcLogPhaseSerialDto> getPhaseYoung(String guardianId, String jvmId, String logId,
      String phase) {
    Map<String, GcLogPhaseSerialDto> result = new HashMap<>();
    List<ZgcDetail> zgcDetailList = readZGCDetailList(logId);
    zgcDetailList.stream()
        .filter(item -> Objects.equals(phase, item.getPhase()))
        .forEach(item -> getYoungFieldsValue(item, result, item.getTag()));
    result
        .values()
        .forEach(
            item -> item.setAvgUsedTime(
                BigDecimal.valueOf(item.getSumUsedTime())
                    .divide(BigDecimal.valueOf(item.getTimes()), 2, HALF_UP)
                    .doubleValue())
        );
    return result;
  }

  /**
   * Shared by the young and old phase readers; a non-list object yields an empty list.
   */
  private List<ZgcDetail> readZGCDetailList(String logId) {
    List<ZgcDetail> result = new ArrayList<>();
    String dirPath = getDirPath(logId);
    String fileName = dirPath + File.separator + "zgcDetail";
    try (ObjectInputStream ois = SecureObjectInputStream.getInstance(fileName)) {
      Object object = ois.readObject();
      if (object instanceof List) {
        result = (List<ZgcDetail>) object;
      }
    } catch (IOException | ClassNotFoundException e) {
      log.error("read gc log GCCause error", e);
      throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
    }
    return result;
  }

  private void getYoungFieldsValue(
      ZgcDetail obj, Map<String, GcLogPhaseSerialDto> youngDtoMap, String tag) {
    Field[] fields = obj.getClass().getDeclaredFields();
    for (Field field : fields) {
      field.setAccessible(true);
      try {
        youngFieldConvert(obj, youngDtoMap, tag, field);
      } catch (IllegalArgumentException | IllegalAccessException e) {
        log.warn("Gc Log Phase Serial get object filed val fail");
      }
    }
  }

  private void youngFieldConvert(
      ZgcDetail obj, Map<String, GcLogPhaseSerialDto> serialDtoMap, String tag, Field field)
      throws IllegalAccessException {
    // Fields matched by the parallel-info type name whose value is a GcOldInfo enter with value 0.
    // They still count toward times and the minimum.
    if (Objects.equals(field.getType().getName(), "double")
        || Objects.equals(field.getType().getName(), "com.huawei.r2d2.be.gc.entity.GcOldInfo")) {
      Object fieldObj = field.get(obj);
      double fieldVal;
      if (!(fieldObj instanceof GcOldInfo)) {
        fieldVal = Double.parseDouble("" + field.get(obj));
      } else {
        fieldVal = 0;
      }
      GcLogPhaseSerialDto gcLogPhaseSerialDto =
          serialDtoMap.computeIfAbsent(
              field.getName(),
              key -> {
                GcLogPhaseSerialDto tmp = new GcLogPhaseSerialDto();
                tmp.setTag(tag);
                tmp.setMaxUsedTime(fieldVal);
                tmp.setMinUsedTime(fieldVal);
                tmp.setSumUsedTime(0.0);
                tmp.setTimes(0);
                return tmp;
              });
      gcLogPhaseSerialDto.setMinUsedTime(Math.min(fieldVal, gcLogPhaseSerialDto.getMinUsedTime()));
      gcLogPhaseSerialDto.setMaxUsedTime(Math.max(fieldVal, gcLogPhaseSerialDto.getMaxUsedTime()));
      gcLogPhaseSerialDto.setTimes(gcLogPhaseSerialDto.getTimes() + 1);
      gcLogPhaseSerialDto.setSumUsedTime(gcLogPhaseSerialDto.getSumUsedTime() + fieldVal);
    }
  }

  /**
   * Aggregates the double fields of each detail's old-generation info object. Unlike the young and
   * serial results, these entries carry no tag.
   */
  @Override
  public Map<String, GcLogPhaseSerialDto> getPhaseOld(String guardianId, String jvmId, String logId,
      String phase) {
    Map<String, GcLogPhaseSerialDto> result = new HashMap<>();
    List<ZgcDetail> gcDetailList = readZGCDetailList(logId);
    gcDetailList.stream()
        .filter(item -> Objects.equals(phase, item.getPhase()))
        .forEach(item -> getOldFieldsValue(item.getGcOldInfo(), result));
    result
        .values()
        .forEach(
            item ->
                item.setAvgUsedTime(
                    BigDecimal.valueOf(item.getSumUsedTime())
                        .divide(BigDecimal.valueOf(item.getTimes()), 2, HALF_UP)
                        .doubleValue()));
    return result;
  }

  private void getOldFieldsValue(GcOldInfo obj, Map<String, GcLogPhaseSerialDto> oldDtoMap) {
    Field[] fields = obj.getClass().getDeclaredFields();
    for (Field field : fields) {
      field.setAccessible(true);
      try {
        oldFieldConvert(obj, oldDtoMap, field);
      } catch (IllegalArgumentException | IllegalAccessException e) {
        log.warn("Gc Log Phase Serial get object filed val fail");
      }
    }
  }


  /**
   * Only primitive double fields are aggregated. Seeding and updating follow the same rule as the
   * serial case, so the first value is counted once.
   */
  private void oldFieldConvert(GcOldInfo obj, Map<String, GcLogPhaseSerialDto> serialDtoMap,
      Field field) throws IllegalAccessException {
    if (Objects.equals(field.getType().getName(), "double")) {
      field.get(obj);
      double fieldVal = Double.parseDouble("" + field.get(obj));
      GcLogPhaseSerialDto gcLogPhaseSerialDto =
          serialDtoMap.computeIfAbsent(
              field.getName(),
              key -> {
                GcLogPhaseSerialDto tmp = new GcLogPhaseSerialDto();
                tmp.setMaxUsedTime(fieldVal);
                tmp.setMinUsedTime(fieldVal);
                tmp.setSumUsedTime(0.0);
                tmp.setTimes(0);
                return tmp;
              });
      gcLogPhaseSerialDto.setMinUsedTime(Math.min(fieldVal, gcLogPhaseSerialDto.getMinUsedTime()));
      gcLogPhaseSerialDto.setMaxUsedTime(Math.max(fieldVal, gcLogPhaseSerialDto.getMaxUsedTime()));
      gcLogPhaseSerialDto.setTimes(gcLogPhaseSerialDto.getTimes() + 1);
      gcLogPhaseSerialDto.setSumUsedTime(gcLogPhaseSerialDto.getSumUsedTime() + fieldVal);
    }
  }

  /**
   * The suggestions file holds a map whose values are returned. Each suggestion stored in another
   * locale has its title and text re-translated into the locale derived from the language header.
   */
  @Override
  public Collection<SuggestionDetail> getSuggestions(String gcLogId, String language) {
    Collection<SuggestionDetail> result = new ArrayList<>();
    String dirPath = getDirPath(gcLogId);
    String fileName = dirPath + File.separator + "suggestion";
    Locale locale = getLocale(language);
    try (ObjectInputStream ois = SecureObjectInputStream.getInstance(fileName)) {
      Object object = ois.readObject();
      result = getSuggestionDetails(object, result, locale);
    } catch (IOException | ClassNotFoundException ex) {
      log.error("read gc log suggestions error. ex :", ex);
      throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
    }
    return result;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Collection<SuggestionDetail> getSuggestionDetails(Object object, Collection<SuggestionDetail> result,
      Locale locale) {
    // Any object other than a Map leaves the empty list in place.
    if (object instanceof Map) {
      // values() is a live view of the deserialized map, so the translations below change the very
      // objects that are returned.
      result = ((Map<String, SuggestionDetail>) object).values();
      result.forEach(
          suggestion -> {
            // Suggestions without a stored locale, or already in the requested one, keep their
            // stored text.
            if (suggestion.getLocale() != null && !Objects.equals(suggestion.getLocale(), locale)) {
              suggestion.setTitle(Translator.toLocale(suggestion.getTitleName(), locale));
              suggestion.setSuggestion(Translator.toLocale(suggestion.getSuggestionName(), locale));
            }
          });
    }
    return result;
  }

  /**
   * Counts the list that queryGcLogList builds, so an unknown user throws instead of producing 0.
   */
  @Override
  public int countGcLogRecordingByUser(String userId) {
    List<GcLogRecording> recordingList = queryGcLogList(userId);
    return recordingList == null ? 0 : recordingList.size();
  }

  /**
   * The user must exist before the repository is queried. Every returned recording is enriched
   * with the namespace and pod name of its JVM.
   */
  @Override
  public List<GcLogRecording> queryGcLogList(String userId) {
    Optional<UserDto> user = userManagementService.getUser(userId);
    if (user.isEmpty()) {
      throw new ResourceNotFoundException(ResourceType.USER, userId);
    }
    return gcLogRepository.findByCreatedByAndReportSourceNotNull(userId)
        .stream()
        .map(this::setNamespaceAndPodName)
        .collect(Collectors.toList());
  }

  /**
   * Works like the single-argument overload, but the repository query is also filtered by IP.
   */
  @Override
  public List<GcLogRecording> queryGcLogList(String userId, String ip) {
    Optional<UserDto> user = userManagementService.getUser(userId);
    if (user.isEmpty()) {
      throw new ResourceNotFoundException(ResourceType.USER, userId);
    }
    return gcLogRepository.findByCreatedByAndIpAndReportSourceNotNull(userId, ip)
        .stream()
        .map(this::setNamespaceAndPodName)
        .collect(Collectors.toList());
  }

  /**
   * Mutates and returns the same record so it can be used inside map. A missing JVM id or an
   * unknown JVM yields empty strings rather than nulls.
   */
  private GcLogRecording setNamespaceAndPodName(GcLogRecording record) {
    String jvmId = record.getJvmId();
    Optional<Jvm> jvm = ofNullable(jvmId)
        .flatMap(jvmRepository::findById);
    jvm.ifPresentOrElse(
        j -> {
          record.setNamespace(j.getNamespace());
          record.setPodName(j.getPodName());
        },
        () -> {
          record.setNamespace("");
          record.setPodName("");
        }
    );
    return record;
  }

  /**
   * Existence is checked before permission, so an unknown id gives not-found even to callers who
   * could not read it. Access is granted with the GC-log-recording resource permission, or when
   * the caller created the recording.
   */
  @Override
  public GcLogRecording getSaveGcLogRecording(String gcLogId) {
    Optional<GcLogRecording> optional = gcLogRepository.findById(gcLogId);
    if (optional.isEmpty()) {
      throw new ResourceNotFoundException(ResourceType.GC_LOG, gcLogId);
    }
    ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
    if (!permissionSettingService.checkResourcePermission(ResourceNameEnum.GC_LOG_RECORDING.getName())
        && !user.getId().equals(optional.get().getCreatedBy())) {
      throw new PermissionDenyException();
    }
    return optional.get();
  }

  // Converts the causes to milliseconds, sets their share of the total time and appends a "total" row.
  private void calculatePercent(List<GCCause> result) {
    // The sum is taken in the stored unit before the loop rescales the items, and it is later used
    // to compute the total row.
    double totalTime = result.stream().mapToDouble(GCCause::getTotalTime).sum();
    AtomicInteger count = new AtomicInteger(0);
    AtomicDouble maxTime = new AtomicDouble(0);
    result.forEach(
        item -> {
          item.setAvgTime(BigDecimal.valueOf(
              item.getAvgTime() * 1000)
              .setScale(2, HALF_UP)
              .doubleValue());
          item.setMaxTime(BigDecimal.valueOf(
              item.getMaxTime() * 1000)
              .setScale(2, HALF_UP)
              .doubleValue());
          if (totalTime > 0) {
            // The share must be computed before setTotalTime below rescales the item; the other
            // order would divide milliseconds by a total in the stored unit.
            item.setTimePercent(BigDecimal.valueOf(item.getTotalTime())
                .divide(BigDecimal.valueOf(totalTime), 4, HALF_UP)
                .doubleValue());
          }
          item.setTotalTime(BigDecimal.valueOf(
              item.getTotalTime() * 1000)
              .setScale(2, HALF_UP)
              .doubleValue());
          count.addAndGet(item.getCount());
          // The items' maxTime values are already in milliseconds here, so the total row's maximum
          // is too.
          maxTime.set(Math.max(maxTime.get(), item.getMaxTime()));
        });
    var totalTimeMills = BigDecimal.valueOf(totalTime).multiply(BigDecimal.valueOf(1000));
    // A zero total, for example an empty list, gives an average of 0 instead of a division; the
    // total row is still appended with count 0.
    double avgTime = Math.abs(totalTime) < 1e-10
        ? 0 :
        totalTimeMills.divide(BigDecimal.valueOf(count.get()), 2, HALF_UP).doubleValue();
    double maxTimeFinal = BigDecimal.valueOf(maxTime.doubleValue())
        .setScale(2, RoundingMode.HALF_UP)
        .doubleValue();
    double totalTimeFinal = totalTimeMills
        .setScale(2, RoundingMode.HALF_UP)
        .doubleValue();
    result.add(
        GCCause.builder()
            .count(count.get())
            .cause("total")
            .maxTime(maxTimeFinal)
            .totalTime(totalTimeFinal)
            .timePercent(1d)
            .avgTime(avgTime)
            .build());
  }

  /**
   * Every file reader passes through here, so the access and path checks guard each
   * deserialization.
   */
  private String getDirPath(String logId) {
    var gcLogRecording = getSaveGcLogRecording(logId);
    checkPathValid(gcLogRecording);
    return gcLogRecording.getParsePath();
  }

  // Rejects parse paths that lie outside the gc log data directory.
  private void checkPathValid(GcLogRecording record) {
    // The data directory and "gcLog" are joined without a separator, so a setting of "/data/"
    // gives "/data/gcLog".
    String prefix = properties.getRecording().getDataDir() + "gcLog";
    try {
      // Canonical forms resolve "." and ".." segments before the prefix comparison, so a parse
      // path that climbs out of the directory is rejected.
      if (!new File(record.getParsePath()).getCanonicalPath()
          .startsWith(new File(prefix).getCanonicalPath())) {
        log.error("path invalid, path: {}", record.getParsePath());
        throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
      }
    } catch (IOException e) {
      log.error("path invalid, path: {}", record.getParsePath(), e);
      throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.GC_LOG_PARSE_ERROR);
    }
  }

  private Locale getLocale(String language) {
    // Chinese is chosen when the first comma- or semicolon-separated part of the header contains
    // "zh". For example "zh-CN,zh;q=0.9" gives Chinese and "en-US,en;q=0.9" gives English.
    return language.split(",")[0].contains("zh") || language.split(";")[0].contains("zh")
        ? Locale.CHINESE
        : Locale.ENGLISH;
  }
}
