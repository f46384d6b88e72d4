/*
 * Holds one file or socket IO event on top of the fields BasicIOInfo takes from the event. The
 * record type decides which extra fields are read: only path for file IO, only address and port
 * for socket IO. The fields not read stay null.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.huawei.r2d2.be.server.websocket.event.RecordType;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文件IO(jdk.FileRead/FileWrite/FileForce)与套接字IO(jdk.SocketRead/SocketWrite)的单条事件信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IOInfo extends BasicIOInfo {
    /**
     * 文件路径, 仅文件IO
     */
    private String path;

    /**
     * 远端IP地址, 仅套接字IO
     */
    private String ip;

    /**
     * 远端端口, 仅套接字IO
     */
    private String port;

    public IOInfo(RecordedEvent event, RecordType recordType) {
        super(event);
        switch (recordType) {
            case FILE_IO:
                this.path = event.getString("path");
                break;
            case SOCKET_IO:
                this.ip = event.getString("address");
                // The port is stored as text, so an int port of 8080 becomes "8080".
                this.port = String.valueOf(event.getInt("port"));
                break;
            // Any other record type fills none of the three fields.
            default:
                break;
        }
    }
}
