/*
 * Builds a NUMA binding suggestion from a process snapshot. It maps the process's CPU affinity
 * onto NUMA node ids and picks the node with the most free memory. It then emits at most one
 * suggestion, when a node holding over a tenth of the memory usage lies outside that affinity. The
 * suggestion names the freest node and its free amount, in the locale of the given JVM.
 */
package com.huawei.r2d2.be.profiling.suggest;

import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.OptimizationSuggestion;
import com.huawei.thor.guardian.message.NumaAndProcStatProtoBuf;
import com.huawei.thor.guardian.message.NumaNodeProtoBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Description: make suggestion for numa binding
 */
public class NumaNodeAnalyze {
    /**
     * Returns an empty list when the affinity list is null, and otherwise a list with zero or one
     * entries.
     */
    public static List<SuggestionDetail> analyze(NumaAndProcStatProtoBuf numaAndProcStat, String jvmId) {
        List<Integer> procCpusAffinity = numaAndProcStat.getCpuAffinityList();
        if (procCpusAffinity == null) {
            return Collections.emptyList();
        }
        List<NumaNodeProtoBuf> nodes = numaAndProcStat.getNodesList();
        List<Integer> memoryUsage = numaAndProcStat.getMemoryUsageList();
        NumaNodeProtoBuf sufficientNode = getMaxSufficientNode(nodes);
        Set<Integer> procNodeAffinity = getProcNodeAffinity(nodes, procCpusAffinity);
        List<SuggestionDetail> suggestions = new ArrayList<>();
        OptimizationSuggestion suggestion = new OptimizationSuggestion(LocaleUtil.getProfilingLocale(jvmId));
        getWrongBindingSuggestion(memoryUsage, sufficientNode, procNodeAffinity, suggestion).ifPresent(suggestions::add);
        return suggestions;
    }

    /**
     * Each CPU in the affinity adds the id of every node whose CPU list contains it. For example,
     * affinity {0, 5}, with node 0 holding CPUs 0-3 and node 1 holding CPUs 4-7, yields {0, 1}.
     */
    private static Set<Integer> getProcNodeAffinity(List<NumaNodeProtoBuf> nodes, List<Integer> procCpusAffinity) {
        Set<Integer> procNodeAffinity = new HashSet<>(nodes.size());
        for (Integer cpu : procCpusAffinity) {
            for (NumaNodeProtoBuf node : nodes) {
                if (node.getCpusList().contains(cpu)) {
                    procNodeAffinity.add(node.getId());
                }
            }
        }
        return procNodeAffinity;
    }

    /**
     * Only a strictly greater free value replaces the target, so a tie keeps the earlier node and
     * a node with zero free is never picked. If no node has positive free memory, the result is an
     * empty default node rather than null.
     */
    private static NumaNodeProtoBuf getMaxSufficientNode(List<NumaNodeProtoBuf> nodes) {
        int free = 0;
        NumaNodeProtoBuf target = NumaNodeProtoBuf.newBuilder().build();
        for (NumaNodeProtoBuf node : nodes) {
            if (node.getFree() > free) {
                free = node.getFree();
                target = node;
            }
        }
        return target;
    }

    private static Optional<SuggestionDetail> getWrongBindingSuggestion(List<Integer> memoryUsage,
                                                                        NumaNodeProtoBuf sufficientNode,
                                                                        Set<Integer> procNodeAffinity,
                                                                        OptimizationSuggestion suggestion) {
        // Summing into a double makes each share a floating division instead of a truncated
        // integer one. Each usage index is taken as a node id and checked against the affinity
        // set. For example, usage [30, 70] with affinity {1} gives a total of 100; index 0 has a
        // share of 0.3, which is over 0.1 and outside the affinity, so it yields a suggestion.
        double total = memoryUsage.stream().mapToInt(usage -> usage).sum();
        for (int i = 0; i < memoryUsage.size(); i++) {
            // memoryUsage > 10%
            if (total > 0 &&
                memoryUsage.get(i) / total > 0.1 && sufficientNode != null &&
                !procNodeAffinity.contains(i)) {
                // Returns at the first qualifying index, so later nodes are not examined.
                return Optional.of(SuggestionDetail.builder()
                    .label(SuggestionDetail.LABEL_OVERVIEW)
                    .uiType(SuggestionDetail.UI_TYPE_STRING)
                    .title(suggestion.getValue("suggestion.title.numa.affinity"))
                    .potentialStuff(Collections.singletonList(
                        suggestion.getValue("suggestion.potential.stuff.numa")
                    ))
                    .suggestion(suggestion.getValue("suggestion.info.numa.binding",
                        new String[]{String.valueOf(sufficientNode.getId()),
                        String.valueOf(sufficientNode.getFree())}))
                    .build());
            }
        }
        return Optional.empty();
    }
}
