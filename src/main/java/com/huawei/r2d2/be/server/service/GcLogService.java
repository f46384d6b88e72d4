package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.gc.dto.GCCause;
import com.huawei.r2d2.be.gc.dto.GCLogMemoryDto;
import com.huawei.r2d2.be.gc.dto.GCLogPause;
import com.huawei.r2d2.be.gc.dto.GcLogEventStatistic;
import com.huawei.r2d2.be.gc.dto.GcLogPhaseParallelDto;
import com.huawei.r2d2.be.gc.dto.GcLogPhaseSerialDto;
import com.huawei.r2d2.be.gc.dto.PauseInterval;
import com.huawei.r2d2.be.gc.dto.SysMetrics;
import com.huawei.r2d2.be.gc.entity.LinearityInfo;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.server.entity.GcLogRecording;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Read-side queries over one parsed GC log. Most methods take guardianId, jvmId and logId, and
 * phase further selects a phase.
 */
public interface GcLogService {
    /**
     * get timeline
     *
     * @param guardianId guardianId
     * @param logId logId
     * @return result
     */
    List<PauseInterval> getPauseInterval(String guardianId, String jvmId, String logId);

    /**
     * Metrics for one JVM of one log.
     */
    SysMetrics getMetrics(String guardianId, String jvmId, String logId);

    /**
     * Linearity data for one JVM of one log.
     */
    List<LinearityInfo> getLinearity(String guardianId, String jvmId, String logId);

    /**
     * 获取暂停原因数据集方法
     *
     * @param guardianId guardianId
     * @param logId id
     * @return result
     */
    List<GCCause> getGcCauses(String guardianId, String jvmId, String logId);

    /**
     * 获取事件统计表格数据方法
     *
     * @param guardianId guardianId
     * @param logId id
     * @return result
     */
    Map<String, GcLogEventStatistic> getPhaseStatistic(String guardianId, String jvmId, String logId);

    /**
     * 获取暂停时间内堆内存统计方法
     *
     * @param guardianId guardianId
     * @param logId id
     * @return result
     */
    List<GCLogPause> getGcPause(String guardianId, String jvmId, String logId);

    /**
     * 获取内存曲线图数据
     *
     * @param guardianId guardianId
     * @param logId  id
     * @return result
     */
    GCLogMemoryDto getMemory(String guardianId, String jvmId, String logId);

    /**
     * 获取phase数据方法
     *
     * @param guardianId guardianId
     * @param logId  id
     * @param phase phase
     * @return result
     */
    Map<String, GcLogPhaseSerialDto> getPhaseSerial(String guardianId, String jvmId, String logId, String phase);

    /**
     * 获取phase数据方法
     *
     * @param guardianId guardianId
     * @param logId  id
     * @param phase phase
     * @return result
     */
    Map<String, GcLogPhaseParallelDto> getPhaseParallel(
        String guardianId,
        String jvmId,
        String logId,
        String phase);

    /**
     * 获取phase数据方法
     *
     * @param guardianId guardianId
     * @param logId  id
     * @param phase phase
     * @return result
     */
    Map<String, GcLogPhaseSerialDto> getPhaseYoung(String guardianId, String jvmId, String logId, String phase);

    /**
     * 获取phase数据方法
     *
     * @param guardianId guardianId
     * @param logId  id
     * @param phase phase
     * @return result
     */
    Map<String, GcLogPhaseSerialDto> getPhaseOld(String guardianId, String jvmId, String logId, String phase);

    /**
     * get suggestions
     *
     * @param gcLogId gcLogId
     * @return suggestions
     */
    Collection<SuggestionDetail> getSuggestions(String gcLogId, String language);

    /**
     * Saved recording for the given gcLogId.
     */
    GcLogRecording getSaveGcLogRecording(String gcLogId);

    /**
     * 获取用户的gclog下载次数
     *
     * @param userId 用户ID
     * @return gclog下载次数
     */
    int countGcLogRecordingByUser(String userId);

    /**
     * Recordings belonging to the given user.
     */
    List<GcLogRecording> queryGcLogList(String userId);

    /**
     * Same as the single-argument form, but also takes an ip.
     */
    List<GcLogRecording> queryGcLogList(String userId, String ip);
}
