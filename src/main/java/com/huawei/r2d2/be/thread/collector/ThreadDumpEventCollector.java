/*
 * Persists the result of a thread dump parse. saveCollectorInfo writes the thread map's values,
 * the stack list, the monitor list and the thread–monitor relation map's values to separate files
 * in one directory, using Java object serialization. It then runs the suggestion interceptor,
 * which saves its output to the same directory, and finally limits the directory's permissions to
 * its owner. An empty thread map stops the save before anything is written.
 */
package com.huawei.r2d2.be.thread.collector;

import static com.huawei.r2d2.be.thread.constants.ThreadConstant.MONITOR_INFO_PARSE_FILE;
import static com.huawei.r2d2.be.thread.constants.ThreadConstant.STACK_INFO_PARSE_FILE;
import static com.huawei.r2d2.be.thread.constants.ThreadConstant.THREAD_INFO_PARSE_FILE;
import static com.huawei.r2d2.be.thread.constants.ThreadConstant.THREAD_MONITOR_INFO_FILE;

import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.util.JsonUtil;
import com.huawei.r2d2.be.thread.entity.MonitorInfoDto;
import com.huawei.r2d2.be.thread.entity.StackInfoDto;
import com.huawei.r2d2.be.thread.entity.ThreadInfoDto;
import com.huawei.r2d2.be.thread.entity.ThreadMonitorRelationDto;
import com.huawei.r2d2.be.thread.interceptor.ThreadDumpSuggestionInterceptor;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

/**
 * ThreadDumpEventCollector
 *
 */
@Slf4j
@Data
@Builder
public class ThreadDumpEventCollector {

    /**
     * 线程信息
     */
    private HashMap<String, ThreadInfoDto> threadInfoMap;

    /**
     * 堆栈信息
     */
    private List<StackInfoDto> stackInfos;

    /**
     * 锁信息
     */
    private List<MonitorInfoDto> monitorInfos;

    /**
     *  线程和线程锁关联关系
     */
    private HashMap<String, ThreadMonitorRelationDto> threadMonitorRelationMap;

    /**
     * 解析拦截器
     */
    private ThreadDumpSuggestionInterceptor threadDumpSuggestionInterceptor;

    /**
     * 保存解析结果信息
     *
     * @param savePath 保存路径
     * @throws IOException IO异常
     */
    public void saveCollectorInfo(String savePath) throws IOException {
        // very imp；这里非常重要的判断，如果threadDump 的信息不全，那么久证明解析不通过；可以直接报错了。
        if (CollectionUtils.isEmpty(this.threadInfoMap)) {
            // An empty or null thread map means the dump did not parse, so the method fails here
            // before any file is written or the interceptor runs.
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.THREAD_DUMP_PARSE_ERROR);
        }
        writeInfo(savePath, THREAD_INFO_PARSE_FILE, this.threadInfoMap.values().stream().collect(Collectors.toList()));
        writeInfo(savePath, STACK_INFO_PARSE_FILE, this.stackInfos);
        writeInfo(savePath, MONITOR_INFO_PARSE_FILE, this.monitorInfos);
        writeInfo(savePath, THREAD_MONITOR_INFO_FILE,
                this.threadMonitorRelationMap.values().stream().collect(Collectors.toList()));
        // intercept runs before saveSuggest, which writes its suggestions into the same savePath
        // directory.
        this.threadDumpSuggestionInterceptor.intercept();
        this.threadDumpSuggestionInterceptor.saveSuggest(savePath);
        // Permissions are set last, after every file exists, giving the directory owner-only read,
        // write and search access.
        RestrictedFileUtils.setFilePermissions(new File(savePath),"rwx------");
    }

    private <T> void writeInfo(String dirPath, String fileName, T obj) throws IOException {
        // The path is the directory, the platform separator, then the name; for example "/tmp/d"
        // and "stack_info" give "/tmp/d/stack_info" on Unix, and FileOutputStream overwrites an
        // existing file.
        String savePah = dirPath + File.separator + fileName;
        log.debug("event file name:{} ,event info: {}", fileName, JsonUtil.toJson(obj));
        // try-with-resources closes the object stream, which flushes the 1024-byte buffer and the
        // file, even when writeObject throws.
        try (ObjectOutputStream out = new ObjectOutputStream(
            new BufferedOutputStream(new FileOutputStream(savePah), 1024))) {
            // The object graph must be Serializable; otherwise NotSerializableException, an
            // IOException, propagates to saveCollectorInfo's caller.
            out.writeObject(obj);
        }
    }
}
