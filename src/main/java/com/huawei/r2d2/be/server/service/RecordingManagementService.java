package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.dto.RecordConfiguration;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.entity.JvmRecordState;
import com.huawei.r2d2.be.server.entity.JvmRecording;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface RecordingManagementService {
    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes (250 MiB). This is computed in int arithmetic, which
     * still fits below Integer.MAX_VALUE before widening to long.
     */
    long MAX_RECORDING_SIZE = 250 * 1024 * 1024;

    List<JvmRecording> getAllRecordings();

    List<JvmRecording> getRecordings(String jvmId);

    List<JvmRecording> getRecordings(String guardianId, String jvmId);

    void deleteRecording(ThorUserDetails thorUserDetails, String recordingId, boolean skipState);

    void updateRecordingState(String recordingId, JvmRecordState jvmRecordState);

    void downloadRecording(ThorUserDetails userDetails, String recordingId, HttpServletResponse response);

    /**
     * upload jfr data
     *
     * @param file    data file
     * @param request request
     * @return jvmRecording
     */
    JvmRecording uploadRecording(MultipartFile file, HttpServletRequest request);

    JvmRecording cmdStartJfr(String guardianId, RecordConfiguration jfrConfiguration, String jvmId, String content);

    JvmRecording cmdStopJfr(ThorUserDetails user, String guardianId, String jvmIdKey);

    /**
     * force stop jfr
     *
     * @param jvmId       jvmId
     * @param recordingId recordingId
     */
    void forceStopJfr(String jvmId, String recordingId);

    /**
     * force stop all jfr,do not care jvm
     *
     * @param guardian guardian
     */
    void forceStopAllJfr(Daemon guardian);

    void cmdCancelJfr(String user, String guardianId, String jvmIdKey);

    /**
     * reset records for all of the jvms under the guardian
     *
     * @param guardianId guardian id
     */
    void cleanUpRecording(String guardianId);

    JvmRecording getJvmRecord(String recordId);

    ResourceCollection<JvmRecording> getJvmRecordingResourceCollection(String jvmId, boolean latestOnly);

    ResourceCollection<JvmRecording> getJvmRecordingResourceCollection(String recordId, String command);
}
