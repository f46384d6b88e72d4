package com.huawei.r2d2.be.jfr.dto;

import lombok.Data;

/**
 * JFR事件数据基类
 */
@Data
public class BasicDto {
}
