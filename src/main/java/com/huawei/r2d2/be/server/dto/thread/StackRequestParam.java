/*
 * Adds two filters to the common paging request; equality includes the inherited paging fields.
 */
package com.huawei.r2d2.be.server.dto.thread;

import com.huawei.r2d2.be.server.dto.PageParam;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Page and filters of the stack view; field names must match those of StackInfoDto for
 * ComposeUtil.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class StackRequestParam extends PageParam {
    /**
     * Comma-separated thread states.
     */
    private String status;

    /**
     * Left null when the request sends no call stack filter.
     */
    private String callStack;
}
