/*
 * Marks the entity DTOs as Serializable for Java serialization.
 */
package com.huawei.r2d2.be.thread.entity;

import java.io.Serializable;

public interface BaseEntity extends Serializable {
    long serialVersionUID = -1505376024807515854L;
}
