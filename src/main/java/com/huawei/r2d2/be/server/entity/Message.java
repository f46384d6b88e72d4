/*
 * Generic message envelope: a typed payload labelled with type, topic and source, built through
 * Lombok's builder.
 */
package com.huawei.r2d2.be.server.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Data
@Builder
@AllArgsConstructor
public class Message<T> {
    private MessageType type;
    private MessageTopic topic;
    private String source;
    private T payload;
}
