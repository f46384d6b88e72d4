/*
 * Parses two heap dumps once and then queries the results: a child JVM writes both dumps, each
 * dump is moved into its folder under the recording id, and each is parsed synchronously against a
 * mocked repository that records every saved state. The tests then read the index files through a
 * service wired by reflection. All tests share the static service, records and directories, so
 * they only read; the cancel test parses a copy of the first dump in a folder of its own. Before
 * each test a user with the same id as the records' creator is put in the security context.
 */
package com.huawei.r2d2.be.hprof;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.huawei.r2d2.be.hprof.entity.HeapState;
import com.huawei.r2d2.be.hprof.exception.OperationCancelException;
import com.huawei.r2d2.be.hprof.parse.HprofParserTask;
import com.huawei.r2d2.be.server.config.RecordingConfig;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.PageParam;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.Shortest2RootCollection;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.hprof.DomParam;
import com.huawei.r2d2.be.server.dto.hprof.GcDomInfo;
import com.huawei.r2d2.be.server.dto.hprof.GcHistogram;
import com.huawei.r2d2.be.server.dto.hprof.GcInstance;
import com.huawei.r2d2.be.server.dto.hprof.GcPath2RootInfo;
import com.huawei.r2d2.be.server.dto.hprof.GcPath2RootParam;
import com.huawei.r2d2.be.server.dto.hprof.GcShortest2GcRootInfo;
import com.huawei.r2d2.be.server.dto.hprof.GcShortest2GcRootParam;
import com.huawei.r2d2.be.server.dto.hprof.HistogramComparison;
import com.huawei.r2d2.be.server.dto.hprof.HistogramComparisonPage;
import com.huawei.r2d2.be.server.dto.hprof.HistogramRequestParam;
import com.huawei.r2d2.be.server.entity.HeapRecording;
import com.huawei.r2d2.be.server.repository.HeapRecordRepository;
import com.huawei.r2d2.be.server.service.HeapDumpServiceImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Heap dump job: two dumps written by {@link HeapDumpTarget} in a child JVM are parsed by
 * {@link HprofParserTask} as the upload path runs it, then queried through
 * {@link HeapDumpServiceImpl}.
 */
class HeapDumpJobTest {
    /**
     * Used both as the creator of the records and as the id of the user signed in before each
     * test.
     */
    private static final String USER = "user-1";

    private static final String NODE = HeapDumpTarget.Node.class.getName();

    private static final String EXTRA = HeapDumpTarget.Extra.class.getName();

    /**
     * Nodes in the first dump: the list, head, tail and the soft, weak and phantom referents.
     */
    private static final int NODES_1 = HeapDumpTarget.NODES + 5;

    /**
     * Nodes in the second dump: the longer list and the soft referent.
     */
    private static final int NODES_2 = HeapDumpTarget.NODES + HeapDumpTarget.MORE_NODES + 1;

    /**
     * Shallow size of a node with compressed oops: 12 byte header and three 4 byte references.
     */
    private static final long NODE_SHALLOW = 24;

    /**
     * Static, so JUnit creates one directory for the whole class; the dumps, indexes and merged
     * results all live under it.
     */
    @TempDir
    static Path tmp;

    /**
     * Backs repository.findById, keyed by recording id.
     */
    private static final Map<String, HeapRecording> RECORDS = new HashMap<>();

    /**
     * The state of each record at every save, in call order, so the completion test can check the
     * exact sequence.
     */
    private static final Map<String, List<HeapState>> SAVED_STATES = new HashMap<>();

    private static HeapRecordRepository repository;

    private static HeapDumpServiceImpl service;

    private static Path heapRoot;

    private static Path cancelSource;

    @BeforeAll
    static void dumpAndParse() throws Exception {
        heapRoot = tmp.resolve("data").resolve("heapdump");
        Path dir1 = Files.createDirectories(heapRoot.resolve("dump1"));
        Path dir2 = Files.createDirectories(heapRoot.resolve("dump2"));
        // The test classes' output location, used as the child's classpath so it can start
        // HeapDumpTarget.
        Path classes = Path.of(HeapDumpTarget.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // Serial GC and compressed oops fix the object layout that NODE_SHALLOW and the byte sizes
        // in the assertions depend on; error output is merged into standard output so one stream
        // holds everything.
        Process child = new ProcessBuilder(java.toString(), "-Xmx64m", "-XX:+UseSerialGC",
            "-XX:+UseCompressedOops", "-XX:-UsePerfData", "-cp", classes.toString(), HeapDumpTarget.class.getName(),
            dir1.resolve("dump1.hprof").toString(), dir2.resolve("dump2.hprof").toString())
            .redirectErrorStream(true).start();
        try {
            // A child still running after 60 seconds fails the setup; its output becomes the
            // description of the exit-code assertion.
            assertThat(child.waitFor(60, TimeUnit.SECONDS)).isTrue();
            String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertThat(child.exitValue()).as(out).isZero();
        } finally {
            // Runs even when an assertion fails, so a hung child does not outlive the test run.
            child.destroyForcibly();
        }
        // The parser reads the dump named after the recording id inside the recording folder.
        Files.move(dir1.resolve("dump1.hprof"), dir1.resolve("dump1"));
        Files.move(dir2.resolve("dump2.hprof"), dir2.resolve("dump2"));
        // An intact dump for the cancel test to copy, so the shared dump1 folder is never touched.
        cancelSource = dir1.resolve("dump1");

        repository = mock(HeapRecordRepository.class);
        // Unknown ids yield an empty Optional.
        when(repository.findById(anyString()))
            .thenAnswer(inv -> Optional.ofNullable(RECORDS.get(inv.<String>getArgument(0))));
        // Save returns its argument unchanged and keeps only the record's state at that moment.
        when(repository.save(any(HeapRecording.class))).thenAnswer(inv -> {
            HeapRecording record = inv.getArgument(0);
            SAVED_STATES.computeIfAbsent(record.getId(), key -> new ArrayList<>()).add(record.getState());
            return record;
        });
        for (String id : List.of("dump1", "dump2")) {
            RECORDS.put(id, HeapRecording.builder().id(id).createdBy(USER).state(HeapState.NEW)
                .path(heapRoot.resolve(id).toString()).isRecording(true).build());
            // putCache registers the task before run; the completion test expects run to have
            // removed it again.
            HprofParserTask task = new HprofParserTask(id, heapRoot.resolve(id).toString(), repository);
            task.putCache();
            task.run();
        }

        service = new HeapDumpServiceImpl();
        RecordingConfig recording = new RecordingConfig();
        // The data dir is the parent of heapRoot, where the dumps were parsed.
        recording.setDataDir(tmp.resolve("data").toString());
        ThorServerProperties properties = new ThorServerProperties();
        properties.setRecording(recording);
        // The service is created without a container, so both dependencies go in by field name.
        ReflectionTestUtils.setField(service, "heapRecordRepository", repository);
        ReflectionTestUtils.setField(service, "properties", properties);
    }

    @BeforeEach
    void signIn() {
        ThorUserDetails user = ThorUserDetails.builder().id(USER).username("tester").build();
        // Set before every test and cleared once after all of them; no credentials and no
        // authorities are given.
        SecurityContextHolder.getContext()
            .setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
    }

    @AfterAll
    static void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void parserTaskParsesDumpToCompletion() {
        for (String id : List.of("dump1", "dump2")) {
            // Exactly two saves per record: PARSING, then PARSE_COMPLETED.
            assertThat(SAVED_STATES.get(id)).containsExactly(HeapState.PARSING, HeapState.PARSE_COMPLETED);
            assertThat(HprofParserTask.getTask(id)).isNull();
            File dir = heapRoot.resolve(id).toFile();
            // The dump file must still be there next to the version marker and every index file.
            assertThat(dir.list()).contains(id, "HEAP_DUMP_1.0", "histogram.index", "dominate.index",
                "classDump.index", "rootDump.index", "softReference.index", "weakReference.index",
                "phantomReference.index");
        }
        verify(repository, never()).delete(any());
    }

    @Test
    void histogramCountsInstancesOfAClass() {
        // A partial name matches; only the node class contains this text, so there is one row on
        // one page.
        HistogramRequestParam param = new HistogramRequestParam("HeapDumpTarget$Node");
        param.setSortBy("numOfInstance");
        ResourceCollection<GcHistogram> page = service.findHistogram(null, null, "dump1", param, true);

        assertThat(page.getTotalElements()).isEqualTo(1);
        assertThat(page.getTotalPages()).isEqualTo(1);
        GcHistogram row = page.getMembers().get(0);
        assertThat(row.getClassName()).isEqualTo(NODE);
        assertThat(row.getNumOfInstance()).isEqualTo(NODES_1);
        // Every node has the same shallow size, so the class total is NODES_1 × 24 bytes.
        assertThat(row.getShallowHeap()).isEqualTo(NODES_1 * NODE_SHALLOW);
        // Larger because nodes retain their payloads.
        assertThat(row.getRetainedHeap()).isGreaterThan(row.getShallowHeap());
        // A filter in the readable form, dots and all, counts the rows it shows.
        assertThat(service.findHistogram(null, null, "dump1", new HistogramRequestParam(NODE), true)
            .getTotalElements()).isEqualTo(1);

        // Unfiltered, the rows are sorted by count, descending, and paged.
        HistogramRequestParam all = new HistogramRequestParam();
        all.setSortBy("numOfInstance");
        // Five rows per page; the total counts every class in the heap, well above 100.
        all.setSize(5);
        ResourceCollection<GcHistogram> first = service.findHistogram(null, null, "dump1", all, true);
        assertThat(first.getTotalElements()).isGreaterThan(100);
        assertThat(first.getMembers()).hasSize(5)
            .isSortedAccordingTo(Comparator.comparing(GcHistogram::getNumOfInstance).reversed());
    }

    @Test
    void dominatorTreeGivesRetainedSizes() {
        // Predecessor -1 asks for the top level, and running total 0 with no last row asks for the
        // first page, which is 20 rows long.
        ResourceCollection<GcDomInfo> top = service.findDominate(null, null, "dump1", domParam(-1, 0, null), true);
        List<GcDomInfo> members = top.getMembers();
        assertThat(members).hasSize(20);
        assertThat(top.getTotalElements()).isGreaterThan(20);
        assertThat(members).isSortedAccordingTo(Comparator.comparing(GcDomInfo::getRetainedHeap).reversed());
        assertThat(members).allSatisfy(item -> {
            // The percentage is a fraction of the heap in (0, 1], not a value out of 100.
            assertThat(item.getPercentage()).isGreaterThan(0).isLessThanOrEqualTo(1);
            assertThat(item.getRetainedHeap()).isGreaterThanOrEqualTo(item.getShallowHeap());
        });
        // The class holding the list is a top node: it retains every listed node with its 116 byte
        // payload.
        GcDomInfo holder = members.stream()
            .filter(item -> item.getClassName().startsWith("class " + HeapDumpTarget.class.getName() + " 0x"))
            .findFirst().orElseThrow();
        assertThat(holder.isClass()).isTrue();
        assertThat(holder.isExpand()).isTrue();
        // Lower bound: NODES × (24 + 116) bytes for the listed nodes alone.
        assertThat(holder.getRetainedHeap()).isGreaterThan(HeapDumpTarget.NODES * (NODE_SHALLOW + 116));

        // head (24) retains its payload (16 + 10 000) and tail (24 + 16 + 20 000).
        GcDomInfo head = service.findDominate(null, null, "dump1", domParam(holder.getId(), 0, null), true)
            .getMembers().stream().filter(item -> item.getClassName().startsWith(NODE + " 0x"))
            .filter(item -> item.getRetainedHeap() == 30_080).findFirst().orElseThrow();
        assertThat(head.isExpand()).isTrue();
        List<GcDomInfo> headChildren = service.findDominate(null, null, "dump1", domParam(head.getId(), 0, null), true)
            .getMembers();
        // Children come in descending retained order: tail (20 040, expandable since it holds its
        // payload), then head's payload array (10 016, a leaf).
        assertThat(headChildren).extracting(GcDomInfo::getRetainedHeap, GcDomInfo::isExpand)
            .containsExactly(tuple(20_040L, true), tuple(10_016L, false));
        assertThat(headChildren.get(1).getClassName()).startsWith("byte[] 0x");

        // The next page starts after the last row of the first one.
        ResourceCollection<GcDomInfo> second = service.findDominate(null, null, "dump1",
            domParam(-1, 20, members.get(19)), true);
        assertThat(second.getMembers()).isNotEmpty();
        Set<Integer> firstIds = members.stream().map(GcDomInfo::getId).collect(Collectors.toSet());
        assertThat(second.getMembers()).noneMatch(item -> firstIds.contains(item.getId()));
        assertThat(second.getMembers().get(0).getRetainedHeap()).isLessThanOrEqualTo(members.get(19).getRetainedHeap());
    }

    @Test
    void instancesOfAClassByNameAndById() {
        // The first ten rows by retained heap, descending.
        PageParam page = new PageParam(1, 10, "retainedHeap", "desc");
        ResourceCollection<GcInstance> byName = service.findInstInfoByClassName("dump1", NODE, page, true);
        assertThat(byName.getTotalElements()).isEqualTo(NODES_1);
        assertThat(byName.getMembers()).hasSize(10).allSatisfy(item -> {
            assertThat(item.getAddress()).startsWith("0x");
            assertThat(item.getShallowHeap()).isEqualTo(NODE_SHALLOW);
            // Display is "<class> @ <address>" followed by any extra text.
            assertThat(item.getDisplay()).startsWith(NODE + " @ " + item.getAddress());
        });
        // Payloads of 70 000 (phantom), 60 000 (weak), 50 000 (soft) and 10 000 + 20 000 (head
        // with tail) lead the list.
        assertThat(byName.getMembers().subList(0, 5)).extracting(item -> item.getRetainedHeap() / 10_000)
            .containsExactly(7L, 6L, 5L, 3L, 2L);

        // The class id from the histogram row is cast to int for the id-based query, which must
        // give the same rows in the same order as the name-based one.
        long classId = findClassId("dump1", "HeapDumpTarget$Node");
        ResourceCollection<GcInstance> byId = service.findInstInfoByClassId("dump1", (int) classId, page, true);
        assertThat(byId.getTotalElements()).isEqualTo(NODES_1);
        assertThat(byId.getMembers()).extracting(GcInstance::getId)
            .containsExactlyElementsOf(byName.getMembers().stream().map(GcInstance::getId).collect(Collectors.toList()));

        // Strings carry their value; a Latin-1 character beyond ASCII is shown escaped.
        ResourceCollection<GcInstance> strings = service.findInstInfoByClassName("dump1", "java.lang.String",
            new PageParam(1, 100_000, "retainedHeap", "desc"), true);
        assertThat(strings.getMembers()).extracting(GcInstance::getStrVal)
            .contains("n0", "n999", "head", "tail", "caf\\u00e9");
    }

    @Test
    void pathToGcRootsFollowsFieldsAndLeavesOutWeakerReferencesUnlessAsked() {
        // Payload key to instance id: 2 tail, 3 head, 5 soft, 6 weak, 7 phantom.
        Map<Long, Integer> nodes = nodesByPayload("dump1");
        // Path from tail (key 2); its single predecessor must be head (key 3).
        List<GcPath2RootInfo> level1 = service.findPath2Root("dump1", pathParam(nodes.get(2L))).getData();
        // tail <- head.next <- static field head of the class <- GC roots
        assertThat(level1).hasSize(1);
        GcPath2RootInfo head = level1.get(0);
        assertThat(head.getId()).isEqualTo(nodes.get(3L));
        // Path rows are named "<referring field> <class> 0x<address>".
        assertThat(head.getClassName()).startsWith("next " + NODE + " 0x");
        assertThat(head.getChildList()).hasSize(1);
        GcPath2RootInfo holder = head.getChildList().get(0);
        assertThat(holder.getClassName()).startsWith("head class " + HeapDumpTarget.class.getName() + " 0x");
        List<GcPath2RootInfo> ends = new ArrayList<>();
        collectLeaves(holder, ends);
        // The expanded tree must end only in GC roots.
        assertThat(ends).isNotEmpty().allMatch(GcPath2RootInfo::isGcRoot);

        // A predecessor that is itself a GC root has no path.
        assertThat(service.findPath2Root("dump1", pathParam(ends.get(0).getId())).getData()).isEmpty();

        // Soft, weak and phantom referents are reachable only through a reference object, so by
        // default they have no path; with the matching flag set, the path has one predecessor
        // through the referent field of a java.lang.ref class.
        for (long payload : new long[] {5L, 6L, 7L}) {
            GcPath2RootParam plain = pathParam(nodes.get(payload));
            assertThat(service.findPath2Root("dump1", plain).getData()).as("payload %d", payload).isEmpty();
            GcPath2RootParam asked = pathParam(nodes.get(payload));
            // Only the flag for this payload's kind is set, so the other two kinds stay excluded.
            asked.setNeedSoftRef(payload == 5L);
            asked.setNeedWeakRef(payload == 6L);
            asked.setNeedPhantomRef(payload == 7L);
            List<GcPath2RootInfo> path = service.findPath2Root("dump1", asked).getData();
            assertThat(path).as("payload %d", payload).hasSize(1);
            assertThat(path.get(0).getClassName()).startsWith("referent java.lang.ref.");
        }
    }

    @Test
    void shortestPathsToGcRootsMergeAllInstancesOfAClass() {
        // A top-level query for the node class with page size 100; the helper passes NODES_1 as
        // the instance count.
        Shortest2RootCollection<GcShortest2GcRootInfo> roots = service.findShortest2Root(null, null, "dump1",
            shortestParam(null), true);
        List<GcShortest2GcRootInfo> members = roots.getMembers();
        assertThat(members).isNotEmpty().allMatch(GcShortest2GcRootInfo::isGcRoot);
        // All roots fit on one page of 100, so the total equals the rows returned.
        assertThat(roots.getTotalElements()).isEqualTo(members.size());
        // Only the soft, weak and phantom referents have no strong path.
        assertThat(roots.getTotalRefObjects()).isEqualTo(NODES_1 - 3);
        // The per-root counts add up to the total, so each reachable node is counted under exactly
        // one root.
        assertThat(members.stream().mapToLong(GcShortest2GcRootInfo::getRefObjects).sum())
            .isEqualTo(roots.getTotalRefObjects());
        // The same nodes at 24 bytes each: (NODES_1 − 3) × 24.
        assertThat(roots.getTotalRefShallowHeap()).isEqualTo((NODES_1 - 3) * NODE_SHALLOW);
        long classId = findClassId("dump1", "HeapDumpTarget$Node");
        // The merged result for the class is kept on disk in mergeShortest/classIndex_<classId>.
        assertThat(heapRoot.resolve("dump1").resolve("mergeShortest").resolve("classIndex_" + classId)).isDirectory();

        // Down the tree to the class holding the list and the chain; rows are named by the field
        // of their predecessor that refers to them.
        GcShortest2GcRootInfo row = members.get(0);
        // Walk down the first row of each level until the holder class appears; failing at depth 5
        // keeps a wrong tree from looping forever.
        for (int depth = 0; !row.getClassName().contains("class " + HeapDumpTarget.class.getName() + " 0x"); depth++) {
            assertThat(depth).isLessThan(5);
            row = below(row, null).get(0);
        }
        List<GcShortest2GcRootInfo> fields = below(row, null);
        // The text from " 0x" on is cut off; the list reaches NODES nodes at 24 bytes, while head
        // reaches head and tail, 2 × 24 = 48 bytes, so the list row comes first in the default
        // descending order.
        assertThat(fields).extracting(item -> item.getClassName().substring(0, item.getClassName().indexOf(" 0x")),
            GcShortest2GcRootInfo::getRefObjects, GcShortest2GcRootInfo::getRefShallowHeap)
            .containsExactly(tuple("LIST java.util.ArrayList", (long) HeapDumpTarget.NODES, HeapDumpTarget.NODES * 24L),
                tuple("head " + NODE, 2L, 48L));
        GcShortest2GcRootInfo head = fields.get(1);
        assertThat(head.isExpand()).isTrue();
        // tail is reached from head through its field next.
        GcShortest2GcRootInfo tail = below(head, null).get(0);
        assertThat(tail.getClassName()).startsWith("next " + NODE);
        // One node of the analysed class ends the path.
        assertThat(tail.isExpand()).isFalse();

        // Ascending by each of the three keys, head comes before the list, the reverse of the
        // default order.
        assertThat(below(row, "refObjects")).extracting(GcShortest2GcRootInfo::getId)
            .containsExactly(head.getId(), fields.get(0).getId());
        assertThat(below(row, "refShallowHeap")).extracting(GcShortest2GcRootInfo::getId)
            .containsExactly(head.getId(), fields.get(0).getId());
        assertThat(below(row, "retainedHeap")).extracting(GcShortest2GcRootInfo::getId)
            .containsExactly(head.getId(), fields.get(0).getId());

        // With all three reference kinds allowed every node has a path, so the count becomes
        // NODES_1.
        GcShortest2GcRootParam withAll = shortestParam(null);
        withAll.setNeedSoftRef(true);
        withAll.setNeedWeakRef(true);
        withAll.setNeedPhantomRef(true);
        assertThat(service.findShortest2Root(null, null, "dump1", withAll, true).getTotalRefObjects())
            .isEqualTo(NODES_1);
        // Results that include weaker references are stored apart, in a directory with the
        // _soft_weak_phantom suffix.
        assertThat(heapRoot.resolve("dump1").resolve("mergeShortest")
            .resolve("classIndex_" + classId + "_soft_weak_phantom")).isDirectory();
    }

    @Test
    void histogramComparisonOfTwoDumps() {
        // Locale.ROOT fixes locale-dependent number formatting so the percentage reads "+49.35"
        // with a point; the finally block restores the original default for later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ROOT);
        try {
            HistogramRequestParam param = new HistogramRequestParam("HeapDumpTarget$");
            param.setSortBy("numOfInstance");
            // dump2 is the current dump and dump1 the previous one, as the prev and current
            // getters show.
            HistogramComparisonPage page = service.comparingHistogram("dump2", "dump1", param, true);
            // Totals follow the filter: the node class and the class only the second dump has.
            assertThat(page.getTotalElements()).isEqualTo(page.getMembers().size());
            Map<String, HistogramComparison> rows = page.getMembers().stream()
                .collect(Collectors.toMap(HistogramComparison::getClassName, Function.identity()));
            HistogramComparison node = rows.get(NODE);
            assertThat(node.getPrevNumOfInstance()).isEqualTo(NODES_1);
            assertThat(node.getCurrentNumOfInstance()).isEqualTo(NODES_2);
            assertThat(node.getChangeInstanceNum()).isEqualTo(NODES_2 - NODES_1);
            // Change relative to the previous count, signed, as a percentage with two decimals:
            // (NODES_2 − NODES_1) / NODES_1 × 100.
            assertThat(node.getChangeInstancePercentage()).isEqualTo("+49.35");
            assertThat(node.getChangeRetainedHeap())
                .isEqualTo(node.getCurrentRetainedHeap() - node.getPrevRetainedHeap());
            HistogramComparison extra = rows.get(EXTRA);
            assertThat(extra.getPrevNumOfInstance()).isZero();
            assertThat(extra.getCurrentNumOfInstance()).isEqualTo(HeapDumpTarget.EXTRAS);
            // A class with no previous instances shows "+Inf" in place of a division by zero.
            assertThat(extra.getChangeInstancePercentage()).isEqualTo("+Inf");
            assertThat(page.getMaxNumOfInstance()).isGreaterThanOrEqualTo(NODES_2 - NODES_1);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void cancelledParseStopsWithoutCompletingAndIsRemoved() throws Exception {
        // A folder of its own holding a copy of dump1 named after the recording id "cancel", so
        // the shared dumps stay intact.
        Path dir = Files.createDirectories(heapRoot.resolve("cancel"));
        Files.copy(cancelSource, dir.resolve("cancel"));
        HeapRecordRepository repo = mock(HeapRecordRepository.class);
        // A fresh repository and record, so RECORDS and SAVED_STATES are not changed.
        HeapRecording record = HeapRecording.builder().id("cancel").state(HeapState.NEW).path(dir.toString()).build();
        when(repo.findById("cancel")).thenReturn(Optional.of(record));
        HprofParserTask task = new HprofParserTask("cancel", dir.toString(), repo);
        task.putCache();
        // The stop arrives while the task is running, right after it has marked the record PARSING.
        List<HeapState> states = new ArrayList<>();
        // Stops the task from inside the first save, so the cancel arrives while run is in
        // progress.
        when(repo.save(any(HeapRecording.class))).thenAnswer(inv -> {
            states.add(record.getState());
            task.stop();
            return record;
        });

        // catchThrowable returns null when run ends normally.
        Throwable thrown = catchThrowable(task::run);

        // The cancel may unwind out of run(); nothing else may.
        if (thrown != null) {
            assertThat(thrown).isInstanceOf(OperationCancelException.class);
        }
        // Only the PARSING mark is saved: neither PARSE_COMPLETED nor a delete follows.
        assertThat(states).containsExactly(HeapState.PARSING);
        verify(repo, never()).delete(any());
        // A cancelled task is still removed from the registry.
        assertThat(HprofParserTask.getTask("cancel")).isNull();
        // No version marker is written, and the source dump stays in place.
        assertThat(dir.resolve("HEAP_DUMP_1.0")).doesNotExist();
        assertThat(dir.resolve("cancel")).exists();

        // A task stopped before it starts touches neither the record nor the files.
        HeapRecordRepository untouched = mock(HeapRecordRepository.class);
        HprofParserTask early = new HprofParserTask("cancel", dir.toString(), untouched);
        early.putCache();
        // Stopped before it starts, so run must return without calling the repository.
        early.stop();
        early.run();
        verifyNoInteractions(untouched);
        assertThat(dir.resolve("cancel")).exists();
    }

    /**
     * Takes the first histogram row for a name filter, so callers pass a name matched by one class
     * only.
     */
    private static long findClassId(String heapId, String name) {
        ResourceCollection<GcHistogram> page = service.findHistogram(null, null, heapId,
            new HistogramRequestParam(name), true);
        return page.getMembers().get(0).getClassId();
    }

    /**
     * Node instances of the first dump keyed by retained size / 10 000, which their payloads make
     * unique: 2 tail, 3 head, 5 soft, 6 weak, 7 phantom.
     */
    private static Map<Long, Integer> nodesByPayload(String heapId) {
        // The five largest nodes by retained size must be the five with payloads; the key check
        // fails if any other node ranks among them.
        ResourceCollection<GcInstance> page = service.findInstInfoByClassName(heapId, NODE,
            new PageParam(1, 5, "retainedHeap", "desc"), true);
        Map<Long, Integer> result = new HashMap<>();
        page.getMembers().forEach(item -> result.put(item.getRetainedHeap() / 10_000, item.getId()));
        assertThat(result).containsOnlyKeys(2L, 3L, 5L, 6L, 7L);
        return result;
    }

    /**
     * Predecessor -1 gives the top level; the running total and the last row seen page past an
     * earlier page.
     */
    private static DomParam domParam(int predecessorId, int currentTotal, GcDomInfo last) {
        DomParam param = new DomParam();
        param.setPredecessorId(predecessorId);
        param.setCurrentTotal(currentTotal);
        param.setCurrentLastObj(last);
        return param;
    }

    private static GcPath2RootParam pathParam(int predecessorId) {
        GcPath2RootParam param = new GcPath2RootParam();
        param.setPredecessorId(predecessorId);
        return param;
    }

    /**
     * Depth first; a null or empty child list marks a leaf.
     */
    private static void collectLeaves(GcPath2RootInfo node, List<GcPath2RootInfo> leaves) {
        if (node.getChildList() == null || node.getChildList().isEmpty()) {
            leaves.add(node);
            return;
        }
        node.getChildList().forEach(child -> collectLeaves(child, leaves));
    }

    /**
     * Top-level query for the node class with page size 100; a non-null key sorts ascending by it,
     * otherwise the service's default order applies.
     */
    private static GcShortest2GcRootParam shortestParam(String ascendingBy) {
        GcShortest2GcRootParam param = new GcShortest2GcRootParam();
        param.setPredecessorId(-1);
        param.setClassName(NODE);
        param.setInstanceCount(NODES_1);
        param.setSize(100);
        if (ascendingBy != null) {
            param.setSortBy(ascendingBy);
            param.setSort("asc");
        }
        return param;
    }

    /**
     * The rows one level below the given row of the merged shortest paths.
     */
    private static List<GcShortest2GcRootInfo> below(GcShortest2GcRootInfo row, String ascendingBy) {
        // A child query needs the row's id, its class id as an int and its position in the tree.
        GcShortest2GcRootParam param = shortestParam(ascendingBy);
        param.setPredecessorId(row.getId());
        param.setPreClassId((int) row.getClassId());
        param.setPosition(row.getPosition());
        return service.findShortest2Root(null, null, "dump1", param, true).getMembers();
    }
}
