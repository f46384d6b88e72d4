/*
 * Marker that makes implementing DTOs Java-serializable.
 */
package com.huawei.r2d2.be.jfr.dto;

import java.io.Serializable;

public interface PersistentHelper extends Serializable {
    long serialVersionUID = -1;
}
