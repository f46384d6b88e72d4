/*
 * Scans numastat output for its Total row and reads every column between the label and the final
 * sum as one node's usage.
 */
package com.huawei.thor.guardian.numa;

import com.huawei.thor.guardian.cmd.CmdResultParser;

import java.util.ArrayList;
import java.util.List;

/**
 * parse the output of "numastat -c -p pid" into the memory (MB) the process uses on each node,
 * indexed by node, taken from the "Total" row without its last (sum) column.
 */
public class CmdNodeMemoryUsageParse implements CmdResultParser<List<Integer>> {
    @Override
    public List<Integer> parse(String result) {
        List<Integer> usage = new ArrayList<>();
        if (result == null) {
            return usage;
        }
        String totalLine = null;
        // When several lines start with Total, the last one wins.
        for (String line : result.split("\\R")) {
            if (line.trim().startsWith("Total")) {
                totalLine = line.trim();
            }
        }
        if (totalLine == null) {
            return usage;
        }
        String[] columns = totalLine.split("\\s+");
        // Starting at 1 skips the label and stopping one short skips the sum, so Total 12.50 30.00
        // 42.50 gives [13, 30].
        for (int i = 1; i < columns.length - 1; i++) {
            usage.add(NumaParseUtil.toInt(columns[i]));
        }
        return usage;
    }
}
