/*
 * Aggregates IO records for one file path or one remote IP. Each record updates an overall summary
 * plus one per-key summary. The record type given to the constructor picks the key: thread name
 * for file IO, port for socket IO. It also picks the per-key summary class.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class IOSummary extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = 5673942543264251680L;
    /**
     * 文件路径
     */
    private String path;

    /**
     * IP地址
     */
    private String ip;

    /**
     * Java serialization skips this transient field, yet updateIOSummary relies on it to choose
     * the key and the summary class.
     */
    private transient RecordType recordType;

    /**
     * 监控记录的总体信息
     */
    private BasicIOSummary basicIOSummary;

    /**
     * 记录每一秒事件的JFR 文件构造日期
     */
    private Set<Long> timeZone = new HashSet<>();

    /**
     * key 线程名 或 SocketPort
     */
    private Map<String, IOSummaryDto> ioSummaryMap = new HashMap<>();

    /**
     * The record type decides whether the path or the IP is kept. The other field stays null.
     */
    public IOSummary(IOInfo ioInfo, RecordType recordType) {
        this.recordType = recordType;
        switch (recordType) {
            case FILE_IO:
                this.path = ioInfo.getPath();
                break;
            case SOCKET_IO:
                this.ip = ioInfo.getIp();
                break;
            default:
                break;
        }
        // The overall summary starts from the first record passed in. Later records reach it
        // through updateIOSummary.
        basicIOSummary = new BasicIOSummary(ioInfo);
    }

    public void updateIOSummary(IOInfo ioInfo) {
        basicIOSummary.updateBasicIOSummary(ioInfo);
        String key = null;
        switch (recordType) {
            case FILE_IO:
                key = ioInfo.getThread();
                ioSummaryMap.putIfAbsent(key, new BasicIOSummary(ioInfo));
                break;
            case SOCKET_IO:
                key = ioInfo.getPort();
                ioSummaryMap.putIfAbsent(key, new SocketPortIOSummary(ioInfo));
                break;
            default:
                break;
        }
        // putIfAbsent creates an entry only on a key's first record. This line then applies the
        // record to new and existing entries alike. Both classes stored in the map must extend
        // IOSummaryDto.
        ioSummaryMap.get(key).updateBasicIOSummary(ioInfo);
    }
}
