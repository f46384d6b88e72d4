/*
 * Serializable marker type for dump entities, declaring a shared serialVersionUID constant.
 */
package com.huawei.r2d2.be.hprof.entity;

import java.io.Serializable;

public interface IDumpObject extends Serializable {

    long serialVersionUID = 1789353042316323679L;
}
