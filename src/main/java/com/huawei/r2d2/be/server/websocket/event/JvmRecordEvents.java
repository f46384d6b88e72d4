/*
 * Generic message that pairs an event type with its data, made serializable and given Lombok
 * accessors; subclasses add more fields. T carries no serializable bound, so Java serialization
 * succeeds only when the runtime type of data is serializable too.
 */
package com.huawei.r2d2.be.server.websocket.event;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 录制解析结果消息: 事件类型及该类型的数据
 *
 * @param <T> 数据类型
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JvmRecordEvents<T> implements Serializable {
    private static final long serialVersionUID = 4962201537153846917L;

    /**
     * 事件类型
     */
    private JvmRecordEventType type;

    /**
     * 数据
     */
    private T data;

    /**
     * 创建消息
     *
     * @param type 事件类型
     * @param data 数据
     * @param <T> 数据类型
     * @return 消息
     */
    public static <T> JvmRecordEvents<T> instance(JvmRecordEventType type, T data) {
        return new JvmRecordEvents<>(type, data);
    }
}
