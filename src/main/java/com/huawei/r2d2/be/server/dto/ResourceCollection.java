/*
 * Holds one page of members with the page index, page size and totals; subclasses add
 * view-specific totals and share its SuperBuilder.
 */
package com.huawei.r2d2.be.server.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A page of resources returned by the REST api, with its paging totals and an optional
 * notification.
 *
 * @param <T> member type
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class ResourceCollection<T> {
    private int page;

    private int size;

    private int totalPages;

    /**
     * A long, unlike the int page fields, so element totals past the int range fit.
     */
    private long totalElements;

    private List<T> members;

    private String notification;

    /**
     * Starts a builder. The returned builder is not bound to the member type, so the built
     * collection can be returned as a collection of any member type.
     *
     * @param <T> member type, not checked
     * @return builder
     */
    @SuppressWarnings("rawtypes")
    public static <T> ResourceCollectionBuilder builder() {
        // Creates Lombok's generated builder implementation; the raw return type drops the member
        // type check.
        return new ResourceCollectionBuilderImpl();
    }
}
