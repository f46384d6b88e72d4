package com.huawei.r2d2.be.gc.entity.base;

import java.io.Serializable;

/**
 * Base Entity interface include serialVersionUID
 */
public interface BaseEntity extends Serializable {
    /**
     * serialVersionUID
     */
    long serialVersionUID = -1505376024807515853L;
}
