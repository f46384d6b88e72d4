package com.huawei.r2d2.be.profiling;

import com.huawei.r2d2.be.profiling.jdbc.ProfilingJdbcSetting;
import com.huawei.r2d2.be.profiling.servlet.ProfilingServletSetting;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingParams;
import com.huawei.r2d2.be.server.dto.hotspot.ProfilingHotspotAnalysis;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;
import com.huawei.r2d2.be.server.websocket.event.ResponseEvent;
import com.huawei.thor.profiler.message.Hotspot;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.message.ProfileResponse;

import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * Start and stop calls take the same setting type. The events consumer is passed only at start, so
 * stop cannot replace it.
 */
public interface ProfilingService {
    /**
     * start Jdbc Profiling.
     *
     * @param profilingJdbcSetting
     * @param eventsGroupConsumer
     * @return
     */
    Future<Boolean> startJdbcProfiling(ProfilingJdbcSetting profilingJdbcSetting, Consumer<List<ProfileEvent>> eventsGroupConsumer);

    /**
     * stop Jdbc Profiling.
     *
     * @param profilingJdbcSetting
     * @return
     */
    Future<Boolean> stopJdbcProfiling(ProfilingJdbcSetting profilingJdbcSetting);

    /**
     * start Http Profiling.
     *
     * @param profilingServletSetting
     * @param eventsGroupConsumer
     * @return
     */
    Future<Boolean> startHttpProfiling(ProfilingServletSetting profilingServletSetting, Consumer<List<ProfileEvent>> eventsGroupConsumer);

    /**
     * stop Http Profiling.
     *
     * @param profilingServletSetting
     * @return
     */
    Future<Boolean> stopHttpProfiling(ProfilingServletSetting profilingServletSetting);

    /**
     * start Profiling.
     *
     * @param profilingSettingFactory
     * @param eventsGroupConsumer
     * @return
     */
    Future<Boolean> startProfiling(ProfilingSettingFactory profilingSettingFactory, Consumer<List<ProfileEvent>> eventsGroupConsumer);

    /**
     * stop Profiling.
     *
     * @param profilingSettingFactory
     * @return
     */
    Future<Boolean> stopProfiling(ProfilingSettingFactory profilingSettingFactory);

    /**
     * get Profiling processes.
     *
     * @return
     */
    List<Jvm> getProfilingProcesses();

    /**
     * checkMaxConnectionLimit.
     *
     * @return
     */
    Result<Boolean> checkMaxConnectionLimit();
    
    /**
     * checkJvmActuallyRunningInContainer.
     *
     * @param vId
     */
    void checkJvmActuallyRunningInContainer(String vId);

    /**
     * gcLogCheckAndAccept
     *
     * @param vId
     * @param gcLogPath
     * @param consumer
     */
    void gcLogCheckAndAccept(String vId, String gcLogPath, Consumer<ProfileResponse> consumer);


    /**
     * start Hotspot Analysis.
     *
     * @param hotspotAnalysis
     * @return
     */
    Future<ResponseEvent> startHotspotAnalysis(ProfilingHotspotAnalysis hotspotAnalysis);

    /**
     * stop Hotspot Analysis.
     *
     * @param profileRequest
     * @param hotspotConsumer
     * @return
     */
    Future<ResponseEvent> stopHotspotAnalysis(ProfileRequest profileRequest, Consumer<Hotspot> hotspotConsumer);

    /**
     * cancel Hotspot Analysis.
     *
     * @param profileRequest
     * @return
     */
    Future<ResponseEvent> cancelHotspotAnalysis(ProfileRequest profileRequest);

    /**
     * start Method Tracing.
     *
     * @param params
     * @param simpMessagingTemplate
     * @param correlationId
     * @return
     */
    ResponseEvent startMethodTracing(MethodTracingParams params, SimpMessagingTemplate simpMessagingTemplate, String correlationId);

    /**
     * method list for method tracing query.
     *
     * @param jvmId
     * @param clazzName
     * @param gcLogPath
     * @return
     */
    Future<List<String>> queryMethodList(String jvmId, String clazzName, String gcLogPath);

    /**
     * load class list for method tracing query.
     *
     * @param jvmId
     * @param clazzName
     * @return
     */
    List<String> queryLoadClassList(String jvmId, String clazzName);
}
