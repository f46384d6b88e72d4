package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.gc.listener.GcLogParseListener;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.gc.GcLogParams;
import com.huawei.r2d2.be.server.dto.gc.GcLogSaveParams;
import com.huawei.r2d2.be.server.entity.GcLogRecording;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * GC log analysis per guardian and JVM: pre-check, parse with a listener, stop, save,
 * upload, delete, clean up and download. There are two stop entry points: stopGcLogParse takes a
 * user id and a gcLogId, stopGcLogParseByUser takes a user id and a jvmId. deleteGcLogRecord takes
 * the user and a resource-permission flag, and can behave differently for administrators.
 */
public interface GcLogManageService {
    /**
     * gc启动前检查
     *
     * @param guardianId guardianId
     * @param jvmId      jvmId
     * @return 检查结果
     */
    Result<Void> startGcPreCheck(String guardianId, String jvmId);

    /**
     * 开始gc log解析
     *
     * @param user              用户信息
     * @param params            gc log配置请求
     * @param listener          gc log解析监听器
     */
    void startGcLogParse(
            ThorUserDetails user,
            GcLogParams params,
            GcLogParseListener listener);

    /**
     * 停止gc log解析
     *
     * @param userId     用户id
     * @param gcLogId    gcLogId
     * @return 停止结果
     */
    Result<java.lang.Void> stopGcLogParse(String userId, String gcLogId);

    /**
     * 停止gc log解析
     *
     * @param userId     用户id
     * @param jvmId      jvmId
     * @return 停止结果
     */
    Result<java.lang.Void> stopGcLogParseByUser(String userId, String jvmId);

    /**
     * 保存gc分析日志
     *
     * @param params gc log保存参数
     * @return 保存
     */
    Result<GcLogRecording> saveGcLog(GcLogRecording recording,
                                     GcLogSaveParams params);

    /**
     * 上传gc log，并解析
     *
     * @param multipartFile 上传的文件
     * @return 解析结果
     */
    GcLogRecording uploadRecording(MultipartFile multipartFile);

    /**
     * 删除gc analysis log
     *
     * @param gcLogId     记录id
     * @param user        用户信息
     * @param hasPermission 是否有资源权限
     * @return 删除结果
     */
    Result<String> deleteGcLogRecord(String gcLogId, ThorUserDetails user, boolean hasPermission);

    /**
     * 清理recording
     *
     * @param deletedUserId 被删除用户id
     */
    void cleanUpRecording(String deletedUserId);

    /**
     * download recording
     *
     * @param user        用户信息
     * @param gcLogId    gcLogId
     */
    void downloadRecording(ThorUserDetails user, String gcLogId, HttpServletResponse response);
}
