/*
 * Holds the dotted keys for tuning suggestions about heap dumps, GC logging, GC, heap and
 * pause-time options, humongous allocation, memory leaks, NUMA and JDK choice. Keys mostly come as
 * a TITLE key and a body key, and some topics add separate log or JDK-variant bodies. The keys use
 * the same dotted form as the message key given to Translator.toLocale in ProfileUtils. They are
 * matched as exact strings, so look them up by value, which does not always follow the constant
 * name.
 */
package com.huawei.r2d2.be.server.util;

public final class SuggestionConstant {
       public static final String SUGGESTION_TITLE_HEAP_DUMP_OOM_ERROR = "suggestion.title.heap.dump.oom.error";

       public static final String SUGGESTION_HEAP_DUMP_OOM_ERROR = "suggestion.heap.dump.oom.error";

       public static final String SUGGESTION_TITLE_PRINT_GC_LOG = "suggestion.title.print.gc.log";

       /**
        * Two variants of the same advice: this one for JDKs above 8 and the next for JDK 8. The
        * scrolling-log pair below splits the same way.
        */
       public static final String SUGGESTION_PRINT_GC_LOG_JDK8_ABOVE = "suggestion.print.gc.log.jdk8.above";

       public static final String SUGGESTION_PRINT_GC_LOG_JDK8 = "suggestion.print.gc.log.jdk8";

       public static final String SUGGESTION_TITLE_SCROLLING_GC_LOG = "suggestion.title.scrolling.gc.log";

       public static final String SUGGESTION_SCROLLING_GC_LOG_JDK8_ABOVE = "suggestion.scrolling.gc.log.jdk8.above";

       public static final String SUGGESTION_SCROLLING_GC_LOG_JDK8 = "suggestion.scrolling.gc.log.jdk8";

       /**
        * The two literals join into one key, suggestion.title.gc.max.tenuring.threshold; the other
        * long keys below are split the same way.
        */
       public static final String SUGGESTION_TITLE_GC_MAX_TENURING_THRESHOLD = "suggestion.title.gc.max.tenuring"
                                                                               + ".threshold";

       public static final String SUGGESTION_GC_MAX_TENURING_THRESHOLD = "suggestion.gc.max.tenuring.threshold";

       public static final String SUGGESTION_THROUGHPUT = "suggestion.throughput";

       public static final String SUGGESTION_TITLE_THROUGHPUT = "suggestion.title.throughput";

       /**
        * This key has no TITLE counterpart, unlike its neighbours.
        */
       public static final String SUGGESTION_GC_SELECTOR = "suggestion.gc.selector";

       public static final String SUGGESTION_MAX_PAUSE_TIME = "suggestion.max.pause.time";

       public static final String SUGGESTION_TITLE_MAX_PAUSE_TIME = "suggestion.title.max.pause.time";

       public static final String SUGGESTION_TITLE_GC_PREMATURE_PROMOTION = "suggestion.title.gc.premature.promotion";

       public static final String SUGGESTION_GC_PREMATURE_PROMOTION = "suggestion.gc.premature.promotion";

       public static final String SUGGESTION_TITLE_XMN = "suggestion.title.xmn";

       public static final String SUGGESTION_XMN = "suggestion.xmn";

       public static final String SUGGESTION_TITLE_XMX_XMS = "suggestion.title.xmx.xms";

       public static final String SUGGESTION_XMX_XMS = "suggestion.xmx.xms";

       public static final String SUGGESTION_TITLE_CMS_GC_COMPACTION = "suggestion.title.cms.gc.compaction";

       public static final String SUGGESTION_CMS_GC_COMPACTION = "suggestion.cms.gc.compaction";

       public static final String SUGGESTION_TITLE_CMS_GC_OCCUPANCY_FRACTION = "suggestion.title.cms.gc.occupancy"
                                                                               + ".fraction";

       public static final String SUGGESTION_CMS_GC_OCCUPANCY_FRACTION = "suggestion.cms.gc.occupancy.fraction";

       public static final String SUGGESTION_TITLE_METASPACE_GC = "suggestion.title.metaspace.gc";

       public static final String SUGGESTION_METASPACE_GC = "suggestion.metaspace.gc";

       public static final String SUGGESTION_METASPACE_GC_LOG = "suggestion.metaspace.gc.log";

       public static final String SUGGESTION_TITLE_EVACUATION_FAILED = "suggestion.title.evacuation.failed";

       public static final String SUGGESTION_TITLE_ALLOCATION_STALL = "suggestion.title.allocation.stall";

       public static final String SUGGESTION_EVACUATION_FAILED = "suggestion.evacuation.failed";

       public static final String SUGGESTION_ALLOCATION_STALL = "suggestion.allocation.stall";

       public static final String SUGGESTION_TITLE_SYSTEM_GC = "suggestion.title.system.gc";

       public static final String SUGGESTION_SYSTEM_GC = "suggestion.system.gc";

       public static final String SUGGESTION_TITLE_FULL_GC = "suggestion.title.full.gc";

       public static final String SUGGESTION_FULL_GC = "suggestion.full.gc";

       /**
        * Three log-specific bodies for full GC: a general one and ones named for PS and CMS.
        */
       public static final String SUGGESTION_FULL_GC_LOG = "suggestion.full.gc.log";

       public static final String SUGGESTION_PS_FULL_GC_LOG = "suggestion.ps.full.gc.log";

       public static final String SUGGESTION_CMS_FULL_GC_LOG = "suggestion.cms.full.gc.log";

       public static final String SUGGESTION_TITLE_HUMONGOUS_ALLOCATION_GC = "suggestion.title.humongous.allocation"
                                                                             + ".gc";

       public static final String SUGGESTION_HUMONGOUS_ALLOCATION_GC = "suggestion.humongous.allocation.gc";

       /**
        * Joins into suggestion.humongous.allocation.profiling; together with the plain and gc.log
        * variants, it forms the body set for the humongous-allocation GC title.
        */
       public static final String SUGGESTION_HUMONGOUS_ALLOCATION_PROFILING = "suggestion.humongous.allocation"
                                                                              + ".profiling";

       public static final String SUGGESTION_HUMONGOUS_ALLOCATION_GC_LOG = "suggestion.humongous.allocation.gc.log";

       /**
        * The value ends in ratio although the constant name says RATION, and the body key below
        * does the same.
        */
       public static final String SUGGESTION_TITLE_MEMORY_USED_RATION = "suggestion.title.memory.used.ratio";

       public static final String SUGGESTION_MEMORY_USED_RATION = "suggestion.memory.used.ratio";

       public static final String SUGGESTION_TITLE_HUMONGOUS_ALLOCATION = "suggestion.title.humongous.allocation";

       public static final String SUGGESTION_HUMONGOUS_ALLOCATION = "suggestion.humongous.allocation";

       /**
        * Title only; no body key for the candidate reference chain is defined here.
        */
       public static final String
           SUGGESTION_TITLE_CANDIDATE_REFERENCE_CHAIN
           = "suggestion.title.candidate.reference.chain";

       public static final String SUGGESTION_TITLE_MEMORY_LEAK = "suggestion.title.memory.leak";

       public static final String SUGGESTION_MEMORY_LEAK = "suggestion.memory.leak";

       public static final String SUGGESTION_TITLE_NUMA_MISS = "suggestion.title.numa.miss";

       /**
        * The two NUMA body keys, potential stuff and binding info, are named differently from the
        * two NUMA titles, miss and affinity, so the keys alone do not show which title each body
        * goes with.
        */
       public static final String SUGGESTION_POTENTIAL_STUFF_NUMA = "suggestion.potential.stuff.numa";

       public static final String SUGGESTION_INFO_NUMA_BINDING = "suggestion.info.numa.binding";

       public static final String SUGGESTION_TITLE_NUMA_AFFINITY = "suggestion.title.numa.affinity";

       public static final String SUGGESTION_TITLE_CHANGE_JDK = "suggestion.title.change.jdk";

       public static final String SUGGESTION_INFO_CHANGE_JDK = "suggestion.info.change.jdk";

       /**
        * The value keeps the mixed-case unAll, and keys compare case-sensitively, so it must be
        * written exactly as shown.
        */
       public static final String SUGGESTION_TITLE_UNALL_JDK = "suggestion.title.print.unAll.log";

       /**
        * The value contains neither info nor unAll: suggestion.print.all.log.jdk.
        */
       public static final String SUGGESTION_INFO_UNALL_JDK = "suggestion.print.all.log.jdk";
}
