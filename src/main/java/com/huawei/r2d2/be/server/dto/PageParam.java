/*
 * Paging and sorting input that Jackson builds through the no-arg constructor, so omitted fields
 * keep page 1, size 20 and sort "desc".
 */
package com.huawei.r2d2.be.server.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import jakarta.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(onConstructor_ = @JsonCreator)
@AllArgsConstructor
public class PageParam {
    /**
     * Both page and size must be at least 1 when validated.
     */
    @Min(1)
    private int page = 1;

    @Min(1)
    private int size = 20;

    private String sortBy;

    private String sort = "desc";
}
