package com.huawei.r2d2.be.server.entity;

/**
 * Topic of a {@link Message}.
 */
public enum MessageTopic {
}
