/*
 * Adds one ThreadGeneral summary to the paging collection; equality includes the paging fields,
 * and the builder chains with the parent's, so paging and summary are set in one chain.
 */
package com.huawei.r2d2.be.server.dto.thread;

import com.huawei.r2d2.be.server.dto.ResourceCollection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A page of threads of a thread dump, with the summary of all threads that matched the filter.
 *
 * @param <T> member type
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class ThreadsResourceCollection<T> extends ResourceCollection<T> {
    private ThreadGeneral summary;
}
