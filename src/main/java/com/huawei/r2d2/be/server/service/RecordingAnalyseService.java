/*
 * Reads a recording's stored thread-dump text and its expandable stack-trace trees from data saved
 * on disk.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.dto.RecordRestParam;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.StacktraceResponse;

public interface RecordingAnalyseService {

    String readThreadDumpContent(String recordingId, long startTime);

    Result<StacktraceResponse> getStackTraceV2(RecordRestParam recordRestParam);
}
