/*
 * Holds a method tracing request received as a ProfileRequest and converts it into the profiler's
 * MethodTracingQueryParam message. transferTo first converts every detail entry, then copies each
 * include or exclude filter string only when it passes Strings.isNotEmpty, and finally sets the
 * first-invoke flag, the stack depth and the converted details on a builder.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;
import com.huawei.thor.profiler.message.MethodTracingQueryParam;
import com.huawei.thor.profiler.util.Strings;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Method tracing request parameters.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class MethodTracingParams extends ProfileRequest {
    /**
     * Exclude package.
     */
    private String excludePackages;

    /**
     * Exclude class.
     */
    private String excludeClasses;

    /**
     * Exclude method.
     */
    private String excludeMethods;

    /**
     * Include package.
     */
    private String includePackages;

    /**
     * Include class.
     */
    private String includeClasses;

    /**
     * Include method.
     */
    private String includeMethods;

    /**
     * Analysis stack depth.
     */
    private int stackDepth;

    /**
     * MethodTracingDetail.
     */
    private MethodTracingDetail[] details;

    /**
     * Copied unconditionally into the query by transferTo, so an unset value goes out as false.
     */
    private boolean isAnalysisFirstInvoke;

    /**
     * MethodTracingParams convert to MethodTracingQueryParam.
     *
     * @return MethodTracingQueryParam
     */
    public MethodTracingQueryParam transferTo() {
        // Convert each detail to the profiler message type.
        List<com.huawei.thor.profiler.message.MethodTracingDetail> detailList = new ArrayList<>();
        // The details array must be non-null here, or the loop throws NullPointerException; an
        // empty array yields an empty detail list, and the input order is kept.
        for (MethodTracingDetail detail : this.details) {
            detailList.add(detail.transferTo());
        }
        // New MethodTracingQueryParam.
        MethodTracingQueryParam.Builder builder = MethodTracingQueryParam.newBuilder();
        // Filters that fail Strings.isNotEmpty are not set at all, so the builder keeps its own
        // default for that field instead of receiving the value.
        if (Strings.isNotEmpty(this.excludePackages)) {
            builder.setExcludePackages(this.excludePackages);
        }
        if (Strings.isNotEmpty(this.excludeClasses)) {
            builder.setExcludeClasses(this.excludeClasses);
        }
        if (Strings.isNotEmpty(this.excludeMethods)) {
            builder.setExcludeMethods(this.excludeMethods);
        }
        if (Strings.isNotEmpty(this.includePackages)) {
            builder.setIncludePackages(this.includePackages);
        }
        if (Strings.isNotEmpty(this.includeClasses)) {
            builder.setIncludeClasses(this.includeClasses);
        }
        if (Strings.isNotEmpty(this.includeMethods)) {
            builder.setIncludeMethods(this.includeMethods);
        }
        // Unlike the filters, the flag and depth are always set, even when false or 0; stackDepth
        // is passed on without any range check.
        builder.setAnalysisFirstInvoke(this.isAnalysisFirstInvoke);
        builder.setStackDepth(this.stackDepth);
        builder.addAllDetail(detailList);
        return builder.build();
    }
}
