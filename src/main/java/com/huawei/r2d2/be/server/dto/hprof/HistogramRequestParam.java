/*
 * Request parameters for a histogram query: paging fields inherited from PageParam plus an
 * optional class-name filter, with Lombok equality including inherited fields.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import com.huawei.r2d2.be.server.dto.PageParam;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class HistogramRequestParam extends PageParam {
    /**
     * 如果该字段不为空，表示以该字段进行过滤
     */
    private String filterClassName;
}
