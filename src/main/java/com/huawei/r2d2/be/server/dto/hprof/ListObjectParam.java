/*
 * Adds the class name to the common paging request; equality and hashing include the inherited
 * paging fields.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import com.huawei.r2d2.be.server.dto.PageParam;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Page of the instances of a class given by name.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class ListObjectParam extends PageParam {
    private String className;
}
