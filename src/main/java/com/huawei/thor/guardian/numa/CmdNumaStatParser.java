/*
 * Parses numastat -c as a table. The first line that holds any Node N header fixes the order of
 * the nodes, and every later line is read as a row label followed by one value per node in that
 * order. Each value lands on the NumaStat for its column under the field named by the row label,
 * and rows with unknown labels change nothing.
 */
package com.huawei.thor.guardian.numa;

import com.huawei.thor.guardian.cmd.CmdResultParser;
import com.huawei.thor.guardian.entity.NumaStat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * parse the output of "numastat -c": a "Node 0 Node 1 Total" header followed by the Numa_Hit,
 * Numa_Miss, Numa_Foreign, Interleave_Hit, Local_Node and Other_Node rows (MB), into one stat per
 * node.
 */
public class CmdNumaStatParser implements CmdResultParser<List<NumaStat>> {
    private static final Pattern NODE_HEADER = Pattern.compile("Node\\s+(\\d+)");

    @Override
    public List<NumaStat> parse(String result) {
        List<NumaStat> stats = new ArrayList<>();
        if (result == null) {
            return stats;
        }
        for (String line : result.split("\\R")) {
            String trimmed = line.trim();
            // Lines before the header produce no stats and are consumed here, and once a header is
            // found this branch is never taken again; the header Node 0 Node 1 Total creates stats
            // for nodes 0 and 1 only.
            if (stats.isEmpty()) {
                Matcher matcher = NODE_HEADER.matcher(trimmed);
                while (matcher.find()) {
                    NumaStat stat = new NumaStat();
                    stat.setNodeId(Integer.parseInt(matcher.group(1)));
                    stats.add(stat);
                }
                continue;
            }
            String[] columns = trimmed.split("\\s+");
            // Column i+1 belongs to node i, so the Total column beyond the node count is never
            // read and a short row fills only the nodes it has; Numa_Hit 120.4 80 200 gives node 0
            // a hit of 120 and node 1 a hit of 80.
            for (int i = 0; i < stats.size() && i + 1 < columns.length; i++) {
                setValue(stats.get(i), columns[0], NumaParseUtil.toInt(columns[i + 1]));
            }
        }
        return stats;
    }

    private static void setValue(NumaStat stat, String row, int value) {
        switch (row) {
            case "Numa_Hit":
                stat.setHit(value);
                break;
            case "Numa_Miss":
                stat.setMiss(value);
                break;
            case "Numa_Foreign":
                stat.setForeign(value);
                break;
            case "Interleave_Hit":
                stat.setInterLeaveHit(value);
                break;
            case "Local_Node":
                stat.setLocalNode(value);
                break;
            case "Other_Node":
                stat.setOtherNode(value);
                break;
            default:
                break;
        }
    }
}
