/*
 * Reads numactl -H line by line and keeps only the per-node cpus, size and free lines. Each line's
 * node id picks or creates a Node in a TreeMap, so lines for one node may come in any order and
 * the result comes out sorted by id. All other lines are ignored.
 */
package com.huawei.thor.guardian.numa;

import com.huawei.thor.guardian.cmd.CmdResultParser;
import com.huawei.thor.guardian.entity.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * parse the output of "numactl -H", e.g. "node 0 cpus: 0 1 2 3", "node 0 size: 64000 MB" and
 * "node 0 free: 1000 MB", into one node per id, ordered by id.
 */
public class CmdNumaHardwareParser implements CmdResultParser<List<Node>> {
    private static final Pattern NODE_LINE = Pattern.compile("^node\\s+(\\d+)\\s+(cpus|size|free):\\s*(.*)$");

    @Override
    public List<Node> parse(String result) {
        Map<Integer, Node> nodes = new TreeMap<>();
        // Null output gives an empty, mutable list.
        if (result == null) {
            return new ArrayList<>();
        }
        for (String line : result.split("\\R")) {
            Matcher matcher = NODE_LINE.matcher(line.trim());
            if (!matcher.matches()) {
                continue;
            }
            int id = Integer.parseInt(matcher.group(1));
            // The first line seen for an id creates its Node, and later lines for that id fill in
            // the same object.
            Node node = nodes.computeIfAbsent(id, key -> {
                Node created = new Node();
                created.setId(key);
                return created;
            });
            String value = matcher.group(3).trim();
            switch (matcher.group(2)) {
                case "cpus":
                    // Non-numeric tokens are dropped; an empty value splits into one empty token
                    // that fails the digit check, so cpus stays empty.
                    for (String cpu : value.split("\\s+")) {
                        if (cpu.matches("\\d+")) {
                            node.getCpus().add(Integer.parseInt(cpu));
                        }
                    }
                    break;
                case "size":
                    node.setSize(parseMegabytes(value));
                    break;
                case "free":
                    node.setFree(parseMegabytes(value));
                    break;
                default:
                    break;
            }
        }
        return new ArrayList<>(nodes.values());
    }

    /**
     * Takes the first word, so 64000 MB gives 64000, and a non-numeric first word gives 0.
     */
    private static int parseMegabytes(String value) {
        String number = value.split("\\s+")[0];
        return number.matches("\\d+") ? Integer.parseInt(number) : 0;
    }
}
