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
     * @param setting
     * @param consumer
     * @return
     */
    Future<Boolean> startJdbcProfiling(ProfilingJdbcSetting setting, Consumer<List<ProfileEvent>> consumer);

    /**
     * stop Jdbc Profiling.
     *
     * @param setting
     * @return
     */
    Future<Boolean> stopJdbcProfiling(ProfilingJdbcSetting setting);

    /**
     * start Http Profiling.
     *
     * @param setting
     * @param consumer
     * @return
     */
    Future<Boolean> startHttpProfiling(ProfilingServletSetting setting, Consumer<List<ProfileEvent>> consumer);

    /**
     * stop Http Profiling.
     *
     * @param setting
     * @return
     */
    Future<Boolean> stopHttpProfiling(ProfilingServletSetting setting);

    /**
     * start Profiling.
     *
     * @param factory
     * @param consumer
     * @return
     */
    Future<Boolean> startProfiling(ProfilingSettingFactory factory, Consumer<List<ProfileEvent>> consumer);

    /**
     * stop Profiling.
     *
     * @param setting
     * @return
     */
    Future<Boolean> stopProfiling(ProfilingSettingFactory setting);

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
     * @param jvmId
     */
    void checkJvmActuallyRunningInContainer(String jvmId);

    /**
     * gcLogCheckAndAccept
     *
     * @param physicalGuardianId
     * @param vmId
     * @param consumer
     */
    void gcLogCheckAndAccept(String physicalGuardianId, String vmId, Consumer<ProfileResponse> consumer);


    /**
     * start Hotspot Analysis.
     *
     * @param message
     * @return
     */
    Future<ResponseEvent> startHotspotAnalysis(ProfilingHotspotAnalysis message);

    /**
     * stop Hotspot Analysis.
     *
     * @param message
     * @param consumer
     * @return
     */
    Future<ResponseEvent> stopHotspotAnalysis(ProfileRequest message, Consumer<Hotspot> consumer);

    /**
     * cancel Hotspot Analysis.
     *
     * @param message
     * @return
     */
    Future<ResponseEvent> cancelHotspotAnalysis(ProfileRequest message);

    /**
     * start Method Tracing.
     *
     * @param message
     * @param messagingTemplate
     * @param principalName
     * @return
     */
    ResponseEvent startMethodTracing(MethodTracingParams message, SimpMessagingTemplate messagingTemplate,
            String principalName);

    /**
     * method list for method tracing query.
     *
     * @param jvmId
     * @param guardianId
     * @param className
     * @return
     */
    Future<List<String>> queryMethodList(String jvmId, String guardianId, String className);

    /**
     * load class list for method tracing query.
     *
     * @param jvmId
     * @param guardianId
     * @return
     */
    List<String> queryLoadClassList(String jvmId, String guardianId);
}
