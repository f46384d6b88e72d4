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

    List<JvmRecording> getRecordings(String userId);

    List<JvmRecording> getRecordings(String userId, String ip);

    void deleteRecording(ThorUserDetails user, String recordingId, boolean hasPermission);

    void updateRecordingState(String recordingId, JvmRecordState state);

    void downloadRecording(ThorUserDetails user, String recordId, HttpServletResponse response);

    /**
     * upload jfr data
     *
     * @param multipartFile data file
     * @param request request
     * @return jvmRecording
     */
    JvmRecording uploadRecording(MultipartFile multipartFile, HttpServletRequest request);

    JvmRecording cmdStartJfr(String guardianId, RecordConfiguration configuration, String taskId, String token);

    JvmRecording cmdStopJfr(ThorUserDetails user, String guardianId, String recordingId);

    /**
     * force stop jfr
     *
     * @param guardianId  guardianId
     * @param jvmId       jvmId
     */
    void forceStopJfr(String guardianId, String jvmId);

    /**
     * force stop all jfr,do not care jvm
     *
     * @param guardian guardian
     */
    void forceStopAllJfr(Daemon guardian);

    void cmdCancelJfr(String userId, String guardianId, String recordingId);

    /**
     * delete the records of a deleted user
     *
     * @param deletedUser deleted user id
     */
    void cleanUpRecording(String deletedUser);

    JvmRecording getJvmRecord(String recordingId);

    ResourceCollection<JvmRecording> getJvmRecordingResourceCollection(String userId, boolean hasPermission);

    ResourceCollection<JvmRecording> getJvmRecordingResourceCollection(String userId, String ip);
}
