/*
 * Holds a hotspot-profiling request, with Jakarta validation limits on its fields, and converts it
 * into a HotspotAnalysisParam builder. toHotspotAnalysisParam copies only the fields that are set,
 * turns the event enum into a lowercase name, and returns the builder rather than a built message.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;
import com.huawei.thor.profiler.message.HotspotAnalysisParam;
import com.huawei.thor.profiler.util.Strings;

import jakarta.validation.constraints.NotNull;

import java.util.Locale;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

@Data
@EqualsAndHashCode(callSuper = true)
public class ProfilingHotspotAnalysis extends ProfileRequest {

    @NotNull
    private Integer frequency;

    @NotNull
    private ProfilingSampleEvent event;

    private Integer stackDepth;

    private Integer duration;

    @Length(max = 1000)
    private String excludeMethods;

    @Length(max = 1000)
    private String includeMethods;

    @Length(max = 200)
    private String startMethod;

    @Length(max = 200)
    private String endMethod;

    /**
     * Boxed, so a null value leaves the kernel-ignore setting unset in the builder, unlike the two
     * primitive flags below, which default to false and are always sent.
     */
    private Boolean isKernelIgnore;

    private boolean isDisassemble;

    private boolean shouldPauseCollectRuntimeData;

    public HotspotAnalysisParam.Builder toHotspotAnalysisParam() {
        HotspotAnalysisParam.Builder builder = HotspotAnalysisParam.newBuilder();
        if (Objects.nonNull(frequency)) {
            builder.setFrequency(frequency);
        }
        if (Objects.nonNull(stackDepth)) {
            builder.setStackDepth(stackDepth);
        }
        if (Objects.nonNull(duration)) {
            builder.setDuration(duration);
        }
        if (Objects.nonNull(event)) {
            // Lowercasing gives names such as cpu or cycles, but CACHE_MISSES would become
            // cache_misses, so the next step replaces it with the hyphenated cache-misses.
            var eventName = event.name().toLowerCase(Locale.ENGLISH);
            if (ProfilingSampleEvent.CACHE_MISSES.equals(event)) {
                eventName = "cache-misses";
            }
            builder.setEvent(eventName);
        }
        if (Objects.nonNull(isKernelIgnore)) {
            builder.setKernelIgnore(isKernelIgnore);
        }
        // Null and empty method filters are both skipped.
        if (Strings.isNotEmpty(startMethod)) {
            builder.setStartMethod(startMethod);
        }
        if (Strings.isNotEmpty(endMethod)) {
            builder.setEndMethod(endMethod);
        }
        if (Strings.isNotEmpty(excludeMethods)) {
            builder.setExcludeMethods(excludeMethods);
        }
        if (Strings.isNotEmpty(includeMethods)) {
            builder.setIncludeMethods(includeMethods);
        }
        builder.setDisassemble(isDisassemble);
        builder.setShouldPauseCollectRuntimeData(shouldPauseCollectRuntimeData);
        // Interpreter is always set to false, whatever the request holds.
        builder.setInterpreter(false);
        return builder;
    }
}
