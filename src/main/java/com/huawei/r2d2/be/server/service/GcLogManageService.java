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
 * GC log analysis per physical machine and JVM: pre-check, parse with a listener, stop, save,
 * upload, delete, clean up and download. There are two stop entry points, stopGcLogParse and
 * stopGcLogParseByUser, with the same parameters. deleteGcLogRecord takes the user and an admin
 * flag, so it can behave differently for administrators.
 */
public interface GcLogManageService {
    /**
     * gc启动前检查
     *
     * @param physicalId 物理机id
     * @param jvmId      jvmId
     * @return 检查结果
     */
    Result<Void> startGcPreCheck(String physicalId, String jvmId);

    /**
     * 开始gc log解析
     *
     * @param userDetails       用户信息
     * @param params            gc log配置请求
     * @param gcLogParseListener gc log解析监听器
     */
    void startGcLogParse(
            ThorUserDetails userDetails,
            GcLogParams params,
            GcLogParseListener gcLogParseListener);

    /**
     * 停止gc log解析
     *
     * @param physicalId 物理机id
     * @param jvmId      jvmId
     * @return 停止结果
     */
    Result<java.lang.Void> stopGcLogParse(String physicalId, String jvmId);

    /**
     * 停止gc log解析
     *
     * @param physicalId 物理机id
     * @param jvmId      jvmId
     * @return 停止结果
     */
    Result<java.lang.Void> stopGcLogParseByUser(String physicalId, String jvmId);

    /**
     * 保存gc分析日志
     *
     * @param saveParams gc log保存参数
     * @return 保存
     */
    Result<GcLogRecording> saveGcLog(GcLogRecording gcLogRecording,
                                     GcLogSaveParams saveParams);

    /**
     * 上传gc log，并解析
     *
     * @param file 上传的文件
     * @return 解析结果
     */
    GcLogRecording uploadRecording(MultipartFile file);

    /**
     * 删除gc analysis log
     *
     * @param recordId    记录id
     * @param userDetails 用户信息
     * @param isAdmin     是否管理员
     * @return 删除结果
     */
    Result<String> deleteGcLogRecord(String recordId, ThorUserDetails userDetails, boolean isAdmin);

    /**
     * 清理recording
     *
     * @param id id
     */
    void cleanUpRecording(String id);

    /**
     * download recording
     *
     * @param userDetails 用户信息
     * @param id         id
     */
    void downloadRecording(ThorUserDetails userDetails, String id, HttpServletResponse response);
}
