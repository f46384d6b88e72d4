/*
 * Holds mutable state for building flame-graph data. The label map is seeded with key "d-0" mapped
 * to root, and the counter starts at 1.
 */
package com.huawei.r2d2.be.jfr.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

    public class FireGraphContext {
        Map<String, String> data = new HashMap<>();
        List<String> dataKey = new ArrayList<>();
        List<String> dataValue = new ArrayList<>();
        int count = 1;

        public FireGraphContext() {
            data.put("d-0", "root");
        }
    }
