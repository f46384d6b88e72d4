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
 * Read-side queries over one parsed GC log. Each method is keyed by jvmId and recordId. In most
 * methods the first string selects the chart or module type, and phaseName further selects a
 * phase.
 */
public interface GcLogService {
    /**
     * get timeline
     *
     * @param time time filter
     * @param recordId recordId
     * @return result
     */
    List<PauseInterval> getPauseInterval(String time, String jvmId, String recordId);

    /**
     * Metrics of the given type for one JVM of one record.
     */
    SysMetrics getMetrics(String metricsType, String jvmId, String recordId);

    /**
     * Linearity data of the given type for one JVM of one record.
     */
    List<LinearityInfo> getLinearity(String linearityType, String jvmId, String recordId);

    /**
     * 获取暂停原因数据集方法
     *
     * @param causeType 模块
     * @param recordId id
     * @return result
     */
    List<GCCause> getGcCauses(String causeType, String jvmId, String recordId);

    /**
     * 获取事件统计表格数据方法
     *
     * @param causeType 模块
     * @param recordId id
     * @return result
     */
    Map<String, GcLogEventStatistic> getPhaseStatistic(String causeType, String jvmId, String recordId);

    /**
     * 获取暂停时间内堆内存统计方法
     *
     * @param pauseType 模块
     * @param recordId id
     * @return result
     */
    List<GCLogPause> getGcPause(String pauseType, String jvmId, String recordId);

    /**
     * 获取内存曲线图数据
     *
     * @param memoryType 模块
     * @param recordId  id
     * @return result
     */
    GCLogMemoryDto getMemory(String memoryType, String jvmId, String recordId);

    /**
     * 获取phase数据方法
     *
     * @param phaseType 模块
     * @param recordId  id
     * @param phaseName phase
     * @return result
     */
    Map<String, GcLogPhaseSerialDto> getPhaseSerial(String phaseType, String jvmId, String recordId, String phaseName);

    /**
     * 获取phase数据方法
     *
     * @param phaseType 模块
     * @param recordId  id
     * @param phaseName phase
     * @return result
     */
    Map<String, GcLogPhaseParallelDto> getPhaseParallel(
        String phaseType,
        String jvmId,
        String recordId,
        String phaseName);

    /**
     * 获取phase数据方法
     *
     * @param phaseType 模块
     * @param recordId  id
     * @param phaseName phase
     * @return result
     */
    Map<String, GcLogPhaseSerialDto> getPhaseYoung(String phaseType, String jvmId, String recordId, String phaseName);

    /**
     * 获取phase数据方法
     *
     * @param phaseType 模块
     * @param recordId  id
     * @param phaseName phase
     * @return result
     */
    Map<String, GcLogPhaseSerialDto> getPhaseOld(String phaseType, String jvmId, String recordId, String phaseName);

    /**
     * get suggestions
     *
     * @param recordId recordId
     * @return suggestions
     */
    Collection<SuggestionDetail> getSuggestions(String recordId, String jvmid);

    /**
     * Saved recording for the given recordId.
     */
    GcLogRecording getSaveGcLogRecording(String recordId);

    /**
     * 获取用户的gclog下载次数
     *
     * @param userName 用户名
     * @return gclog下载次数
     */
    int countGcLogRecordingByUser(String userName);

    /**
     * Recordings belonging to the given user.
     */
    List<GcLogRecording> queryGcLogList(String userName);

    /**
     * Same as the single-argument form, but also takes a recording file name.
     */
    List<GcLogRecording> queryGcLogList(String userName, String recordFileName);
}
