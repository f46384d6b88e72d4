package com.huawei.r2d2.be.server.service;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件相关操作接口
 *
 */

public interface FileService {
    // 默认日志文件名校验正则
    String REGEX_VALID_LOG = "java_perf((\\.[1-2].log.zip)|(\\.log))";

    /**
     * 文件名校验
     *
     * @param fileName 文件名称
     * @param regex 正则表达式，如果为空，则使用默认的校验条件
     * @return 是否通过校验
     */
    boolean isValidFileName(String fileName, String regex);

    /**
     * 上传文件校验
     *
     * @param file     要上传的文件
     * @param destPath 目标路径
     */
    void uploadFileCheck(MultipartFile file, String destPath);
}
