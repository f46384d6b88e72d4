package com.huawei.r2d2.be.server.entity;

/**
 * Type of a {@link Message}.
 */
public enum MessageType {
}
