/*
 * Holds the Min, Avg, Max, Diff and Sum statistics of one parallel GC phase line;
 * parseParallelDetail fills them by reading values at fixed token offsets after "Min:".
 */
package com.huawei.r2d2.be.gc.entity.base;

import com.huawei.thor.profiler.util.Strings;

import java.io.Serial;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Parallel Time Detail
 */
@Data
public class ParallelDetail implements BaseEntity {
    @Serial
    private static final long serialVersionUID = 1789353042316323679L;
    /**
     * [Min, Avg, Max, Diff, Sum]
     */
    private double timeMin;
    private double timeAvg;
    private double timeMax;
    private double timeDiff;
    private double timeSum;

    /**
     * Parses the Min/Avg/Max/Diff/Sum values of a line such as
     *         [Ext Root Scanning: 0.1, Min: 0.1, Avg: 0.1, Max: 0.1, Diff: 0, Sum: 0.1]
     * @param trimLine the trimmed log line
     */
    public void parseParallelDetail(String trimLine) {
        String[] tagArr = trimLine.split(" ");

        // Runs of spaces make split yield empty tokens, so they are dropped before the fixed
        // offsets below are counted.
        List<String> filterLineList = Arrays.stream(tagArr)
                .filter(Strings::isNotEmpty)
                .collect(Collectors.toList());

        // If no "Min:" token exists, the fields keep their earlier values, which are 0.0 on a
        // fresh instance.
        for (int i = 0; i < filterLineList.size(); i++) {
            // For "Min: 0.1, Avg: 0.2, Max: 0.3, Diff: 0.2, Sum: 0.4]" the values sit at i+1, i+3,
            // i+5, i+7 and i+9, because each label token lies between them.
            if (Objects.equals(filterLineList.get(i), "Min:")) {
                // each value token carries a trailing ',' or ']'
                this.setTimeMin(
                        Double.parseDouble(filterLineList.get(i + 1).substring(0, filterLineList.get(i + 1).length() - 1)));
                this.setTimeAvg(
                        Double.parseDouble(filterLineList.get(i + 3).substring(0, filterLineList.get(i + 3).length() - 1)));
                this.setTimeMax(
                        Double.parseDouble(filterLineList.get(i + 5).substring(0, filterLineList.get(i + 5).length() - 1)));
                this.setTimeDiff(
                        Double.parseDouble(filterLineList.get(i + 7).substring(0, filterLineList.get(i + 7).length() - 1)));

                this.setTimeSum(
                        Double.parseDouble(filterLineList.get(i + 9).substring(0, filterLineList.get(i + 9).length() - 1)));
                // Only the first "Min:" counts; a line cut short throws IndexOutOfBoundsException.
                break;
            }
        }
    }
}
