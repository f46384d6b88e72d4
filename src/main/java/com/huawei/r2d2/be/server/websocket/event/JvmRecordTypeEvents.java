/*
 * Adds the record type to the parent message. Instances are built only through the two factories,
 * since the three-argument constructor is private. One factory leaves the event type null and the
 * other leaves data null; equality includes the parent's type and data.
 */
package com.huawei.r2d2.be.server.websocket.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 带录制类型的解析结果消息: 录制类型下的数据(如老年代对象样本的各数据池), 或该录制类型的事件标志(如 FINISH_FLAG)
 *
 * @param <T> 数据类型
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class JvmRecordTypeEvents<T> extends JvmRecordEvents<T> {
    private static final long serialVersionUID = -2185934770158026417L;

    /**
     * 录制类型
     */
    private RecordType recordType;

    private JvmRecordTypeEvents(RecordType recordType, JvmRecordEventType type, T data) {
        super(type, data);
        this.recordType = recordType;
    }

    /**
     * 创建某录制类型的数据消息
     *
     * @param recordType 录制类型
     * @param data 数据
     * @param <T> 数据类型
     * @return 消息
     */
    public static <T> JvmRecordTypeEvents<T> instance(RecordType recordType, T data) {
        return new JvmRecordTypeEvents<>(recordType, null, data);
    }

    /**
     * 创建某录制类型的事件标志消息
     *
     * @param recordType 录制类型
     * @param type 事件类型
     * @return 消息
     */
    public static JvmRecordTypeEvents<Object> instance(RecordType recordType, JvmRecordEventType type) {
        // When the second argument is a JvmRecordEventType, Java chooses this overload over the
        // generic one, so an event type always goes out as a flag and never as data.
        return new JvmRecordTypeEvents<>(recordType, type, null);
    }
}
