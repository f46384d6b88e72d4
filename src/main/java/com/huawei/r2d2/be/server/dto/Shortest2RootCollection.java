/*
 * Extends the paging collection with three totals; equality and hashing include the inherited page
 * fields, and the builder chains with the parent's.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A page of the shortest paths to the GC roots, with the totals of the referenced objects.
 *
 * @param <T> member type
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class Shortest2RootCollection<T> extends ResourceCollection<T> {
    private int totalRefObjects;

    private long totalRefShallowHeap;

    private long totalSHallowHeap;
}
