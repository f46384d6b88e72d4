/*
 * Gathers stack traces for file or socket IO events. The constructor keeps the file path or the
 * remote address. Each updateStackTrace call then feeds the event into one overall BasicStackTrace
 * and into a per-key trace in stackTraceMap, keyed by thread name for file IO and by port for
 * socket IO. createStackTraceTree builds the trees for the overall trace and for every map entry
 * once the updates are done.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.util.HashMap;
import java.util.Map;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 结构化IO事件包含IP
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IOStackTrace extends BasicDto {
    /**
     * 远程IP
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ip;

    /**
     * 文件路径
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String path;

    /**
     * 事件类型
     */
    @JsonIgnore
    private RecordType recordType;

    /**
     * Collects every event passed to updateStackTrace, whatever its key.
     */
    private BasicStackTrace basicStackTrace;

    private Map<String, StackTraceHandler> stackTraceMap = new HashMap<>();

    /**
     * Constructor
     * @param event 事件
     * @param recordType socket或file
     */
    public IOStackTrace(RecordedEvent event, RecordType recordType) {
        this.recordType = recordType;
        switch (recordType) {
            case FILE_IO:
                // A missing path is stored as the text "null", so path always appears in JSON for
                // file events, while ip stays null and is omitted.
                path = event.getString("path") == null ? "null" : event.getString("path");
                break;
            case SOCKET_IO:
                ip = event.getString("address");
                break;
            default:
                break;
        }
        basicStackTrace = new BasicStackTrace();
    }

    /**
     * 更新堆栈
     * @param event 事件
     * @param frameWithMark 堆栈帧
     * @param recordType 事件类型
     */
    public void updateStackTrace(RecordedEvent event, FrameWithMark frameWithMark, RecordType recordType) {
        basicStackTrace.updateStackTrace(event, frameWithMark);
        String key = null;
        // The key is chosen from the recordType argument, not from the field set in the
        // constructor.
        switch (recordType) {
            case FILE_IO:
                key = event.getThread().getJavaName();
                // putIfAbsent creates one trace per key the first time that key is seen, and later
                // events with the same thread name or port reuse it; for sockets the trace is
                // built from that port's first event.
                stackTraceMap.putIfAbsent(key, new BasicStackTrace());
                break;
            case SOCKET_IO:
                key = String.valueOf(event.getInt("port"));
                stackTraceMap.putIfAbsent(key, new SocketPortStackTrace(event));
                break;
            default:
                break;
        }
        stackTraceMap.get(key).updateStackTrace(event, frameWithMark);
    }

    /**
     * 创建堆栈树
     */
    public void createStackTraceTree() {
        basicStackTrace.createStackTree();
        stackTraceMap.forEach((key, stackTrace) -> stackTrace.createStackTree());
    }
}
