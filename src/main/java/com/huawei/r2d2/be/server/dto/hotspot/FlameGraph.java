/*
 * A Lombok-generated holder; both trees are CallTree roots, and status is a bare int.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import lombok.Data;

/**
 * Flame graph sent to the page: the call tree, the reversed call tree and the analysis status.
 */
@Data
public class FlameGraph {
    private int status;

    private CallTree callTree;

    private CallTree reCallTree;
}
