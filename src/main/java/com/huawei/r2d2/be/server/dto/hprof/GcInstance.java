/*
 * Lombok builder and accessors hold one instance's id, address, display text, class, sizes and
 * field list; Jackson drops every null property from the JSON, so builder fields left unset are
 * omitted.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GcInstance {
    private Integer id;
    private String address;
    private String display;
    private String strVal;
    private String className;
    private Long shallowHeap;
    private Long retainedHeap;
    private Double percentage;
    private GcClass clazz;
    private List<GcField> fieldList;
}
