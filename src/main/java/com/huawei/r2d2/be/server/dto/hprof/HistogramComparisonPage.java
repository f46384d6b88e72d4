/*
 * Extends the paging collection with one figure taken over all classes, not just this page;
 * equality includes the paging fields, and the builder chains with the parent's.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import com.huawei.r2d2.be.server.dto.ResourceCollection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A page of a histogram comparison, with the largest change of an instance count over all
 * classes.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class HistogramComparisonPage extends ResourceCollection<HistogramComparison> {
    private long maxNumOfInstance;
}
