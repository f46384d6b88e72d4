/*
 * Holds sample counts for a hotspot result, which Jackson serializes under the one-letter keys i,
 * c, t and o.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Data;

@Data
public class SamplingDistribution {

    @JsonProperty("i")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private int interpreters;

    @JsonProperty("c")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private int current;

    @JsonProperty("t")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private int total;

    /**
     * An otherDistribution that is null or has no entries is left out of the JSON.
     */
    @JsonProperty("o")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<String, Integer> otherDistribution;
}
