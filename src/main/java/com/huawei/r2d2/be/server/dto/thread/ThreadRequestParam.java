/*
 * Carries unconstrained string filters for a thread query along with the paging fields inherited
 * from PageParam.
 */
package com.huawei.r2d2.be.server.dto.thread;

import com.huawei.r2d2.be.server.dto.PageParam;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ThreadRequestParam extends PageParam {

    private String status;

    private String stackId;

    private String name;

    private String type;

    private String prio;

    private String tid;

    private String nid;
}
