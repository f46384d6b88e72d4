/*
 * Serves heap-dump analysis requests over recordings kept in a repository, each parsed into index
 * files under its own directory. Read operations load the recording through getHeapRecording,
 * which checks the creator or the hasPermission flag. They confirm with checkPathValid that the
 * directory lies under the configured data directory, then read class, histogram, dominator,
 * GC-root and instance indexes, and sometimes the raw dump, to build sorted and paged DTOs.
 * Class-index data arrives as a List whose slots 0, 1 and 2 hold the class-dump map, the total
 * heap size and the dump read parameters. Shortest-path graphs are cached in per-class folders
 * guarded by a concurrent claim map. Uploads, deletes and snapshot flags update the repository and
 * start or stop parser tasks.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.hprof.code.ReferenceEnum;
import com.huawei.r2d2.be.hprof.code.TypeCodes;
import com.huawei.r2d2.be.hprof.entity.GcRootDump;
import com.huawei.r2d2.be.hprof.entity.HField;
import com.huawei.r2d2.be.hprof.entity.HeapState;
import com.huawei.r2d2.be.hprof.entity.sub.GcClassDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcInstanceDump;
import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.hprof.io.HprofDataInputStream;
import com.huawei.r2d2.be.hprof.parse.HprofParserTask;
import com.huawei.r2d2.be.hprof.parse.InstanceRefParser;
import com.huawei.r2d2.be.hprof.parse.policy.SubHeapDumpRead;
import com.huawei.r2d2.be.hprof.persist.IOClose;
import com.huawei.r2d2.be.hprof.persist.IndexReader;
import com.huawei.r2d2.be.hprof.persist.impl.HprofIdPositionIOUtils;
import com.huawei.r2d2.be.hprof.persist.impl.Index2IntRandomIOUtils;
import com.huawei.r2d2.be.hprof.persist.impl.Index2LongRandomIOUtils;
import com.huawei.r2d2.be.hprof.persist.impl.IntIndexReader;
import com.huawei.r2d2.be.hprof.persist.impl.One2ManyReader;
import com.huawei.r2d2.be.hprof.persist.impl.OutBoundIndexReader;
import com.huawei.r2d2.be.hprof.persist.impl.SimpleIndexReader;
import com.huawei.r2d2.be.hprof.persist.impl.SimpleRandomIndexReader;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.IntList;
import com.huawei.r2d2.be.hprof.structure.IntSet;
import com.huawei.r2d2.be.hprof.structure.Long2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.util.ArrayUtil;
import com.huawei.r2d2.be.hprof.util.HeapRecordingUtils;
import com.huawei.r2d2.be.hprof.util.IOCloseUtil;
import com.huawei.r2d2.be.hprof.util.IndexFileUtil;
import com.huawei.r2d2.be.hprof.util.InstResolveUtil;
import com.huawei.r2d2.be.hprof.util.ReadWriteUtil;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.PageParam;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.SettingConfig;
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
import com.huawei.r2d2.be.server.dto.hprof.HeapDumpInfo;
import com.huawei.r2d2.be.server.dto.hprof.HeapRecordingDto;
import com.huawei.r2d2.be.server.dto.hprof.HistogramComparison;
import com.huawei.r2d2.be.server.dto.hprof.HistogramComparisonPage;
import com.huawei.r2d2.be.server.dto.hprof.HistogramRequestParam;
import com.huawei.r2d2.be.server.entity.HeapRecording;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.enums.Source;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.PermissionDenyException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.helper.ClassNameHelper;
import com.huawei.r2d2.be.server.helper.PageHelper;
import com.huawei.r2d2.be.server.helper.TopSortHelper;
import com.huawei.r2d2.be.server.repository.HeapRecordRepository;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.util.FileExtUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * heap dump 接口实现类
 */
@Slf4j
@Service
public class HeapDumpServiceImpl implements HeapDumpService {
    /**
     * Sort keys compared against the request's sortBy value. REF_SHALLOW_HEAP selects the
     * referenced-shallow-heap column that only shortest-path rows carry.
     */
    private static final String REF_SHALLOW_HEAP = "refShallowHeap";

    /**
     * Labels put in front of a row name to show which field of the neighbouring object holds the
     * reference. The loader, class and super tags name the three id fields of a class dump, and
     * JAVA_LOCAL_TAG marks an object reference with no matching field.
     */
    private static final String CLASS_LOADER_TAG = "<classloader>";

    private static final String JAVA_LOCAL_TAG = "<java Local>";

    private static final String CLASS_TAG = "<class>";

    private static final String SUPER_TAG = "<super>";

    private static final String SHALLOW_HEAP = "shallowHeap";

    private static final String ASC = "asc";

    /**
     * Prefix for rows whose object is itself a class, added by fillInstClassInfo and
     * chooseDisplay.
     */
    private static final String CLASS_STR = "class ";

    /**
     * Suffixes placed after a row's address to show its GC-root kind. appendGcRootTypeTag chooses
     * one of these five per root type.
     */
    private static final String JNI_GLOBAL_STR = " Jni Global";

    private static final String THREAD_STR = " Thread";

    private static final String SYSTEM_CLASS_STR = " System Class";

    private static final String UNKNOWN_STR = " Unknown Root";

    private static final String MONITOR_STR = " Monitor";

    /**
     * Histogram and comparison sort keys. They are matched by value in getGcHistogramComparator
     * and getHistogramComparison.
     */
    private static final String NUM_OF_INSTANCE = "numOfInstance";

    private static final String RETAINED_HEAP = "retainedHeap";

    private static final String CLASS_NAME = "className";

    private static final String JAVA_LANG_CLASS = "java.lang.Class";

    private static final String PREV_NUM_OF_INSTANCE = "prevNumOfInstance";

    private static final String PREV_RETAINED_HEAP = "prevRetainedHeap";

    private static final String CURRENT_NUM_OF_INSTANCE = "currentNumOfInstance";

    private static final String CURRENT_RETAINED_HEAP = "currentRetainedHeap";

    /**
     * Slots of the per-instance LongList: 0 shallow heap, 1 retained heap, 2 class index.
     * Base-info arrays also carry the address in slot 3 and the dump position in slot 4.
     * Shortest-path rows append the referenced-object count at 5 and the referenced shallow heap
     * at 6.
     */
    private static final int SHALLOW_SEQ = 0;

    private static final int RETAINED_SEQ = 1;

    private static final int CLASS_SEQ = 2;

    private static final int REF_OBJECTS_SEQ = 5;

    private static final int REF_SHALLOW_SEQ = 6;

    @Autowired
    private HeapRecordRepository heapRecordRepository;

    @Autowired
    private JvmRepository jvmRepository;

    @Autowired
    private HeapDumpManagementService heapDumpManagementService;

    @Autowired
    private ThorServerProperties properties;

    @Autowired
    private FileService fileService;

    /**
     * A second reference to the HeapDumpService bean. preCheck reaches countHeapFileByUser through
     * this reference rather than by a direct call.
     */
    @Autowired
    private HeapDumpService heapDumpService;

    @Autowired
    private PermissionSettingService permissionSettingService;

    /**
     * Runtime settings read on each upload for the count and size limits, so a change applies to
     * the next upload.
     */
    @Autowired
    private Settings settings;

    /**
     * Keyed by shortest-path result folder. True while a request holds that folder, and the
     * entry is removed when it finishes or fails.
     */
    private ConcurrentHashMap<String, Boolean> shortestPathParseStatusMap = new ConcurrentHashMap<>();


    /**
     * Loads the full histogram of one recording, converts names to readable form, filters and
     * sorts in memory, and returns one page together with totals for the filtered rows.
     */
    @Override
    public ResourceCollection<GcHistogram> findHistogram(String guardianId, String jvmId, String heapId,
        HistogramRequestParam pageParam, boolean hasPermission) {
        Stream<GcHistogram> stream = null;
        try {
            List<GcHistogram> gcHistogramList = findAllGcHistogramByHeapId(heapId, hasPermission);
            // Names are converted before the filter, so the filter text is matched against the
            // same readable names the user sees, not the internal dump names.
            gcHistogramList.forEach(item -> item.setClassName(
                ClassNameHelper.getInstance().transferClassName(item.getClassName())));
            // The filter runs on the readable names, and totalSize counts the filtered rows, so
            // paging reflects them.
            if (!Strings.isEmpty(pageParam.getFilterClassName())) {
                gcHistogramList = gcHistogramList.stream().filter(item -> item.getClassName() != null)
                    .filter(item -> item.getClassName().contains(pageParam.getFilterClassName()))
                    .collect(Collectors.toList());
            }
            int totalSize = gcHistogramList.size();
            stream = gcHistogramList.stream();
            // The whole list is sorted before skip and limit, so page boundaries stay stable for a
            // given sort key and direction.
            List<GcHistogram> collect =
                stream.sorted(getGcHistogramComparator(pageParam.getSortBy(), pageParam.getSort()))
                    .skip(PageHelper.getInstance().getStart(pageParam.getPage(), pageParam.getSize()))
                    .limit(pageParam.getSize()).collect(Collectors.toList());
            return ResourceCollection.<GcHistogram>builder()
                .totalPages(PageHelper.getInstance().getTotalPage(totalSize, pageParam.getSize()))
                .totalElements((long) totalSize).page(pageParam.getPage()).size(pageParam.getSize())
                .members(collect).build();
        } catch (IOException | ClassNotFoundException ex) {
            // Index read or deserialisation failures surface to the caller as a 500 with the heap
            // parse error code.
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.JVM_HEAP_PARSE_ERROR, ex);
        } finally {
            // The stream is closed in finally even when sorting or paging throws.
            if (Objects.nonNull(stream)) {
                stream.close();
            }
        }
    }

    /**
     * 保存heap dump文件
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param heapId heapdump录制id
     * @return Result
     */
    @Override
    public Result<Void> saveHeapSnapshot(String guardianId, String jvmId, String heapId) {
        // Marks the snapshot of an existing recording as saved. Only the creator may do this, and
        // only once.
        Optional<HeapRecording> optional = heapRecordRepository.findById(heapId);
        if (optional.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.RECORDING, heapId);
        }
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        HeapRecording heapRecording = optional.get();
        if (!user.getId().equals(heapRecording.getCreatedBy())) {
            throw new PermissionDenyException();
        }
        // A recording that already has a saved snapshot is rejected with EXPECTATION_FAILED rather
        // than saved twice.
        if (heapRecording.hasSavedSnapshot()) {
            throw new ThorException(HttpStatus.EXPECTATION_FAILED, ErrorCode.HEAP_DUMP_SNAPSHOT_ONLY_SAVE_ONCE);
        }
        heapRecording.setIsSaveSnapshot(true);
        heapRecordRepository.save(heapRecording);
        return Result.success();
    }

    /**
     * 保存heap dump录制
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param heapId heapdump录制id
     * @param dto 录制信息
     * @return Result
     */
    @Override
    public Result<HeapRecording> saveHeapRecording(String guardianId, String jvmId, String heapId,
        HeapRecordingDto dto) {
        // Promotes a recording into the user's saved list and copies alias, comments and IP from
        // the DTO. Only the creator may do this, and only once.
        Optional<HeapRecording> optional = heapRecordRepository.findById(heapId);
        if (optional.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.RECORDING, heapId);
        }
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        HeapRecording heapRecording = optional.get();
        if (!user.getId().equals(heapRecording.getCreatedBy())) {
            throw new PermissionDenyException();
        }
        // isRecording is a nullable Boolean. Null counts as not yet saved, so only a stored true
        // rejects the call.
        if (heapRecording.getIsRecording() != null && heapRecording.getIsRecording()) {
            throw new ThorException(HttpStatus.EXPECTATION_FAILED, ErrorCode.HEAP_DUMP_RECORDING_ONLY_SAVE_ONCE);
        }
        // Setting isRecording true makes the recording visible to the list queries, which filter
        // on IsRecordingIsTrue. The state and source are fixed to parse-completed and
        // self-collected.
        heapRecording.setIsRecording(true);
        heapRecording.setState(HeapState.PARSE_COMPLETED);
        heapRecording.setSource(Source.SELF_COLLECTION);
        heapRecording.setAlias(dto.getAlias());
        heapRecording.setComments(dto.getComments());
        heapRecording.setIp(dto.getIp());
        HeapRecording recording = heapRecordRepository.save(heapRecording);
        // The namespace and pod name come from the JVM record and are filled on the returned
        // object after the save.
        setNamespaceAndPodName(recording);
        return Result.success(recording);
    }

    /**
     * 删除heap snapshot
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param heapIds heapdump录制id列表，逗号分隔
     * @return Result
     */
    @Override
    public Result<Void> deleteHeapSnapshot(String guardianId, String jvmId, String heapIds) {
        // Takes a comma-separated id list. Blank entries such as the middle of "a,,b" are dropped,
        // and an empty result returns success at once.
        if (Strings.isEmpty(heapIds))  {
            return Result.success();
        }
        String[] split = heapIds.split(",");
        Set<String> deleteHRIdSet = Arrays.stream(split)
            .filter(Objects::nonNull)
            .filter(Strings::isNotEmpty)
            .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(deleteHRIdSet)) {
            return Result.success();
        }
        // These are the JVM's recordings that are not in the saved list (isRecording false). They
        // are the only candidates for directory cleanup below.
        List<HeapRecording> allHeapRecoding = heapRecordRepository.findByJvmIdAndIsRecordingIsFalse(jvmId);
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // Only the caller's own recordings among the requested ids lose their snapshot flag. Ids
        // that belong to other users are skipped without an error.
        List<HeapRecording> all = heapRecordRepository.findAllById(deleteHRIdSet).stream()
            .filter(item -> user.getId().equals(item.getCreatedBy()))
            .collect(Collectors.toList());
        all.forEach(item -> item.setIsSaveSnapshot(false));
        heapRecordRepository.saveAll(all);
        if (CollectionUtils.isEmpty(allHeapRecoding)) {
            return Result.success();
        }
        // The caller's newest self-collected recording of this JVM, chosen by createTime. It is
        // never put in the cleanup list, so its directory is kept.
        String maxRecordingId = allHeapRecoding.stream().filter(item -> Objects.nonNull(item.getCreateTime()))
            .filter(item -> user.getId().equals(item.getCreatedBy()))
            .filter(item -> item.getSource() == Source.SELF_COLLECTION)
            .max(Comparator.comparing(HeapRecording::getCreateTime)).map(HeapRecording::getId).orElse(null);
        // Picks directories to clear: the caller's unsaved recordings that were requested or have
        // no saved snapshot, minus the newest one. Example: A newest, B requested, C saved and not
        // requested, D unsaved and not requested. The result is B and D.
        List<HeapRecording> collect = allHeapRecoding.stream()
            .filter(item -> user.getId().equals(item.getCreatedBy()))
            .filter(item -> deleteHRIdSet.contains(item.getId()) || !item.hasSavedSnapshot())
            .filter(item -> !item.getId().equals(maxRecordingId)).collect(Collectors.toList());
        // If the newest recording was itself requested, its flag is cleared on this list's copy
        // (peek runs only for the matched element) and saved, instead of its directory being
        // removed.
        HeapRecording lastRecording = allHeapRecoding.stream()
            .filter(item -> item.getId().equals(maxRecordingId))
            .filter(item -> deleteHRIdSet.contains(item.getId()))
            .peek(item -> item.setIsSaveSnapshot(false))
            .findFirst().orElse(null);
        // Cleanup runs before the newest recording is saved. A failure inside
        // clearHeapDumpDirectory therefore leaves that recording's flag unsaved in this branch.
        heapDumpManagementService.clearHeapDumpDirectory(user.getId(), collect);
        if (lastRecording != null) {
            heapRecordRepository.save(lastRecording);
        }
        return Result.success();
    }


    /**
     * 根据类修饰符获取实例
     *
     * @param heapId 录制id
     * @param className 类的全名
     * @param pageParam 分页参数
     * @return ResourceCollection
     */
    @Override
    public ResourceCollection<GcInstance> findInstInfoByClassName(String heapId, String className,
        PageParam pageParam, boolean hasPermission) {
        // Instances of every class whose internal name matches the given one are listed, with
        // sorting and paging done in memory over all matches.
        HeapRecording heapRecording = getHeapRecording(heapId, hasPermission);
        String dirPath = heapRecording.getPath();
        checkPathValid(dirPath);
        try {
            List<Object> classIndexInfo = IndexFileUtil.readGcClassDumpMap(dirPath);
            Map<Integer, GcClassDump> gcClassDumpMap = getClassDumpMap(classIndexInfo);
            Map<String, Integer> heapDumpReadParam = getHeapDumpReadParam(classIndexInfo);
            Long2ObjectMap<LongList> histogram = getHistogram(dirPath);
            // The readable name from the request is resolved back to the dump's internal form
            // before the class lookup. The readable name is still what each row displays.
            String resolveClassName = ClassNameHelper.getInstance().resolveClassName(className);
            // The reachability byte array read from the index directory is passed to the lookup
            // together with the histogram and class map.
            byte[] unreachableArr = InstResolveUtil.getReachableInfoArr(dirPath);
            int[] instArr = InstResolveUtil.findAllGroupIndexByClassName(dirPath, resolveClassName, gcClassDumpMap,
                histogram, unreachableArr);
            List<GcInstance> instanceList = findInstanceList(heapRecording, instArr, className, gcClassDumpMap,
                heapDumpReadParam);
            Int2ObjectMap<GcRootDump> rootDumpMap = IndexFileUtil.readGcRootDumpMap(dirPath);
            // GC-root data is read only to add root-type suffixes to the display text of the
            // page's rows.
            return buildPageByInstance(pageParam, instanceList, className, gcClassDumpMap, rootDumpMap);
        } catch (IOException | ClassNotFoundException ex) {
            log.warn("the file of dirPath:{}", dirPath, ex);
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.JVM_HEAP_PARSE_ERROR, ex);
        }
    }


    /**
     * 根据类id获取实例
     *
     * @param heapId 录制id
     * @param classId 类id
     * @param pageParam 分页参数
     * @return ResourceCollection
     */
    @Override
    public ResourceCollection<GcInstance> findInstInfoByClassId(String heapId,
        Integer classId, PageParam pageParam, boolean hasPermission) {
        // Same flow as findInstInfoByClassName, but starting from one class id. An unknown id
        // gives an empty page instead of an error.
        HeapRecording heapRecording = getHeapRecording(heapId, hasPermission);
        String dirPath = heapRecording.getPath();
        checkPathValid(dirPath);
        try {
            List<Object> classIndexInfo = IndexFileUtil.readGcClassDumpMap(dirPath);
            Map<Integer, GcClassDump> gcClassDumpMap = getClassDumpMap(classIndexInfo);
            // The class map may be null or lack the id. Both cases give an empty page with zero
            // totals at the requested page and size.
            GcClassDump gcClassDump = Optional.ofNullable(gcClassDumpMap).map(item -> item.get(classId)).orElse(null);
            if (gcClassDump == null) {
                return ResourceCollection.<GcInstance>builder().totalPages(0).totalElements(0L)
                    .page(pageParam.getPage()).size(pageParam.getSize()).build();
            }
            Long2ObjectMap<LongList> histogram = getHistogram(dirPath);
            // Missing histogram entries also give an empty page. This happens when a class dump
            // exists but the histogram holds no row for that id.
            LongList valueList = histogram.get(classId);
            if (valueList == null) {
                return ResourceCollection.<GcInstance>builder().totalPages(0).totalElements(0L)
                    .page(pageParam.getPage()).size(pageParam.getSize()).build();
            }
            // Slot 0 of the histogram entry is the instance count, the same slot read as
            // numOfInstance in findAllGcHistogramByHeapId. It is passed as the expected number of
            // instances.
            int total = (int) valueList.get(0);
            byte[] unreachableArray = InstResolveUtil.getReachableInfoArr(dirPath);
            int[] instArr = InstResolveUtil.findInstIndexByClassIndex(dirPath, classId, total, unreachableArray);
            String className = gcClassDump.getName();
            // The row names use the readable form of the class dump's name, so a request for
            // java.lang.Class gets the class-object display in chooseDisplay.
            String transferClassName = ClassNameHelper.getInstance().transferClassName(className);
            Map<String, Integer> heapDumpReadParam = getHeapDumpReadParam(classIndexInfo);
            List<GcInstance> instanceList = findInstanceList(heapRecording, instArr, transferClassName,
                gcClassDumpMap, heapDumpReadParam);
            Int2ObjectMap<GcRootDump> rootDumpMap = IndexFileUtil.readGcRootDumpMap(dirPath);
            return buildPageByInstance(pageParam, instanceList, transferClassName, gcClassDumpMap, rootDumpMap);
        } catch (IOException | ClassNotFoundException ex) {
            log.warn("the file of dirPath:{}", dirPath, ex);
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.JVM_HEAP_PARSE_ERROR, ex);
        }
    }

    /**
     * histogram直方图比较
     *
     * @param currentHeapId 当前heapdump录制id
     * @param prevHeapId prev heapdump录制id
     * @param pageParam histogramRequest反馈参数
     * @return HistogramComparisonPage
     */
    @Override
    public HistogramComparisonPage comparingHistogram(String currentHeapId,
        String prevHeapId, HistogramRequestParam pageParam, boolean hasPermission) {
        // Compares two recordings' histograms by class name. It returns a page of rows with
        // per-class counts and retained heap for both sides, the differences, and the largest
        // absolute count change.
        Stream<HistogramComparison> stream = null;

        try {
            List<GcHistogram> currentHistogram = findAllGcHistogramByHeapId(currentHeapId, hasPermission);
            List<GcHistogram> prevHistogram = findAllGcHistogramByHeapId(prevHeapId, hasPermission);
            // Rows are keyed by internal class name, so a class with the same name in both dumps
            // ends up in one row even when its class ids differ.
            Map<String, HistogramComparison> comparisonMap = new HashMap<>(currentHistogram.size());

            // Current must be filled before prev, because filledPrevHistogram adds prev values to
            // the rows created here or creates prev-only rows.
            filledCurrentHistogram(comparisonMap, currentHistogram);
            filledPrevHistogram(comparisonMap, prevHistogram);
            Collection<HistogramComparison> histogramComparisons = comparisonMap.values();
            HistogramComparisonPage.HistogramComparisonPageBuilder<?, ?> builder =
                HistogramComparisonPage.builder();
            // calcChangeInfo runs over every row before filtering. It sets the change columns used
            // by the default sort, and maxNumOfInstance covers classes that are later filtered
            // out.
            long maxNumOfInstance = calcChangeInfo(histogramComparisons);
            builder.maxNumOfInstance(maxNumOfInstance);
            // Rows with a null name or whose name contains "unknown_class" are left out of both
            // the page and the totals.
            stream = histogramComparisons.stream().filter(item -> item.getClassName() != null)
                .filter(item -> !item.getClassName().contains("unknown_class"));
            if (!Strings.isEmpty(pageParam.getFilterClassName())) {
                // The filter text is resolved to internal form, because the names are still
                // internal at this point and only the page's rows are converted below.
                String resolveName = ClassNameHelper.getInstance().resolveClassName(pageParam.getFilterClassName());
                stream = stream.filter(item -> item.getClassName().contains(resolveName));
            }
            // Totals are counted after the filters, as in findHistogram, so paging reflects the
            // filtered rows.
            List<HistogramComparison> filteredList = stream.collect(Collectors.toList());
            List<HistogramComparison> comparisonList =
                filteredList.stream().sorted(getHistogramComparison(pageParam.getSortBy(), pageParam.getSort()))
                    .skip(PageHelper.getInstance().getStart(pageParam.getPage(), pageParam.getSize()))
                    .limit(pageParam.getSize()).collect(Collectors.toList());
            // Sorting by className therefore uses the internal names, and only the returned page
            // is converted to readable names.
            ClassNameHelper classNameHelper = ClassNameHelper.getInstance();
            for (HistogramComparison comparison : comparisonList) {
                comparison.setClassName(classNameHelper.transferClassName(comparison.getClassName()));
            }
            return builder.totalPages(PageHelper.getInstance().getTotalPage(filteredList.size(), pageParam.getSize()))
                .totalElements((long) filteredList.size()).page(pageParam.getPage()).size(pageParam.getSize())
                .members(comparisonList).build();
        } catch (IOException | ClassNotFoundException ex) {
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.JVM_HEAP_PARSE_ERROR, ex);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * 支配树，存放所有index
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param heapId heapdump录制id
     * @param domParam 请求参数
     * @return ResourceCollection<GcDomInfo>
     */
    @Override
    public ResourceCollection<GcDomInfo> findDominate(String guardianId, String jvmId, String heapId,
        DomParam domParam, boolean hasPermission) {
        // Returns one page of children of a dominator-tree node, with sizes, names, root tags,
        // share of the whole heap and whether each child can be expanded further.
        HeapRecording heapRecording = getHeapRecording(heapId, hasPermission);
        String dirPath = heapRecording.getPath();
        domParam.setHeapRecording(heapRecording);
        ResourceCollection<GcDomInfo> result = ResourceCollection.<GcDomInfo>builder().build();
        if (Strings.isEmpty(dirPath)) {
            return result;
        }
        // -1 from the client is treated as node 0 when reading the dominator index, so the top
        // level is read as the children of 0.
        if (domParam.getPredecessorId() == -1) {
            domParam.setPredecessorId(0);
        }
        checkPathValid(dirPath);
        // Two handles on the same file are opened so that One2ManyReader can read the header and
        // the body at separate positions.
        File file = new File(dirPath + File.separator + "dominate.index");
        One2ManyReader domRead = null;
        try (BufferedRandomAccessFile headerIn = new BufferedRandomAccessFile(new RandomAccessFile(file, "r"));
             BufferedRandomAccessFile bodyIn = new BufferedRandomAccessFile(new RandomAccessFile(file, "r"))) {
            domRead = new One2ManyReader(headerIn, bodyIn, file.length());
            // The predecessor's children in the dominator tree. With no children, or with the
            // client already holding at least that many rows, the empty result built above is
            // returned without totals.
            int[] nodeIndexArray = domRead.getValue(domParam.getPredecessorId());
            if (nodeIndexArray == null || domParam.getCurrentTotal() >= nodeIndexArray.length) {
                return result;
            }
            // The total is the full child count, not the page size. The client compares it with
            // currentTotal on later requests.
            result.setTotalElements((long) nodeIndexArray.length);
            // 获取子节点的记录：shallowHeap retainedHeap classIndex
            Map<Integer, LongList> heapList = findDominateSubRecords(nodeIndexArray, dirPath, domParam);
            log.info("read domHeapInfo success  id:{}", domParam.getPredecessorId());
            // Only shallow and retained heap are copied here. Map order does not matter, because
            // initDominateResourceCollection sorts the rows.
            List<GcDomInfo> domInfoList = heapList.entrySet().stream().map(item -> {
                GcDomInfo info = GcDomInfo.builder().shallowHeap(item.getValue().get(SHALLOW_SEQ))
                    .retainedHeap(item.getValue().get(RETAINED_SEQ)).build();
                info.setId(item.getKey());
                return info;
            }).collect(Collectors.toList());
            // 根据id填充其他信息
            initDominateResourceCollection(result, domInfoList, heapList, domParam, dirPath);
            // This runs after the members are set, since it walks result.getMembers() to mark
            // which rows have children of their own.
            checkDominateExpand(result.getMembers(), domRead);
        } catch (IOException | ClassNotFoundException ex) {
            log.error("read heap size error,predecessor id:{},message:{}", domParam.getPredecessorId(),
                ex.getStackTrace());
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.JVM_HEAP_PARSE_ERROR, ex);
        } finally {
            // domRead is closed here as well as the two files closed by the try-with-resources. A
            // close failure is only logged.
            if (Objects.nonNull(domRead)) {
                try {
                    domRead.close();
                } catch (IOException e) {
                    log.error("close io error id:{}", domParam.getPredecessorId());
                }
            }
        }
        return result;
    }

    /**
     * GC Shortest to GC Root计算
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param heapId heapdump录制id
     * @param gcS2GCRootParam 请求参数
     * @return Shortest2RootCollection<GcShortest2GcRootInfo>
     */
    @Override
    public Shortest2RootCollection<GcShortest2GcRootInfo> findShortest2Root(String guardianId, String jvmId,
        String heapId, GcShortest2GcRootParam gcS2GCRootParam, boolean hasPermission) {
        try {
            // Finds, for instances of one or more classes, the tree of shortest reference paths to
            // GC roots. The tree is built once per class set and per set of reference kinds, then
            // paged level by level.
            HeapRecording heapRecording = getHeapRecording(heapId, hasPermission);
            String dirPath = heapRecording.getPath();
            checkPathValid(dirPath);
            gcS2GCRootParam.setHeapRecording(heapRecording);

            List<Object> heapDumpBaseList = IndexFileUtil.readGcClassDumpMap(dirPath);
            Map<Integer, GcClassDump> gcClassDumpMap = getClassDumpMap(heapDumpBaseList);
            IntSet classIds = new IntSet();
            // Without a class name, the analysis id serves as the single class id. With a name,
            // every class whose resolved name matches is collected.
            if (Strings.isEmpty(gcS2GCRootParam.getClassName())) {
                classIds.add(gcS2GCRootParam.getAnalysisId());
            } else {
                String className = ClassNameHelper.getInstance().resolveClassName(gcS2GCRootParam.getClassName());
                List<Integer> classIdList = InstResolveUtil.findClassIndexByName(className, gcClassDumpMap);
                classIdList.forEach(classIds::add);
            }
            // No matching class returns an empty collection of page 0 and size 20 without touching
            // the shortest-path folder.
            if (classIds.size() == 0) {
                return Shortest2RootCollection.<GcShortest2GcRootInfo>builder().page(0).size(20).totalElements(0L)
                    .totalPages(0).build();
            }
            // The class id set is stored on the param, because parseShortest2Root and the expand
            // check in findRefPathInstList read it from there.
            gcS2GCRootParam.setClassIdSet(classIds);
            // shortest2gcRoot,得到图信息并第一次解析得到基础信息
            Map<String, Integer> heapDumpReadParam = getHeapDumpReadParam(heapDumpBaseList);
            Int2ObjectMap<GcRootDump> rootDumpMap = IndexFileUtil.readGcRootDumpMap(dirPath);
            // The read-parameter map must contain instCount. The Integer is unboxed into the int
            // parameter when it is passed.
            String infoPath = parseShortest2Root(dirPath, gcS2GCRootParam, rootDumpMap,
                heapDumpReadParam.get("instCount"));
            // 读取引用路径上的实例
            return findRefPathInstList(gcS2GCRootParam, new String[]{dirPath, infoPath}, gcClassDumpMap, rootDumpMap,
                heapDumpReadParam);
        } catch (IOException | ClassNotFoundException ex) {
            log.error("find shortest2gcRoot error classIndex:{},message:{}", gcS2GCRootParam.getAnalysisId(),
                ex.getStackTrace());
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.JVM_HEAP_PARSE_ERROR, ex);
        }
    }

    /**
     * GC Path To GC Root计算
     *
     * @param heapId heapdump录制id
     * @param gcPath2RootParam 请求参数
     * @return Result<List<GcPath2RootInfo>>
     */
    @Override
    public Result<List<GcPath2RootInfo>> findPath2Root(String heapId,
        GcPath2RootParam gcPath2RootParam) {
        // Always checks creator ownership, since hasPermission is fixed to false. It returns a
        // tree of all paths from one object to GC roots, with names, sizes and field labels.
        HeapRecording heapRecording = getHeapRecording(heapId, false);
        String dirPath = heapRecording.getPath();
        checkPathValid(dirPath);
        gcPath2RootParam.setHeapRecording(heapRecording);
        Result<List<GcPath2RootInfo>> result = Result.success(new ArrayList<>());
        try {
            Int2ObjectMap<GcRootDump> rootDumpMap = IndexFileUtil.readGcRootDumpMap(dirPath);
            // When the queried object is itself a GC root, an empty list is returned.
            if (rootDumpMap != null && Objects.nonNull(rootDumpMap.get(gcPath2RootParam.getPredecessorId()))) {
                return result;
            }
            // 得到图信息
            byte[] reachableInfoArr = InstResolveUtil.getReachableInfoArr(dirPath);
            List<GcPath2RootInfo> gcPath2RootInfos;
            // The outbound reader is closed as soon as the paths are computed, before any instance
            // details are read.
            try (OutBoundIndexReader outBoundReader = new OutBoundIndexReader(32, dirPath)) {
                Integer predecessorId = gcPath2RootParam.getPredecessorId();
                // Soft, weak and phantom relations the request did not ask for are gathered into
                // one exclusion map, which is passed to the path calculation.
                Int2ObjectMap<IntSet> excludeRef = findExcludeRef(dirPath, gcPath2RootParam);
                gcPath2RootInfos = InstResolveUtil.calculateAllPath2GcRoot(predecessorId,
                    outBoundReader, reachableInfoArr, excludeRef, rootDumpMap);
            }
            if (CollectionUtils.isEmpty(gcPath2RootInfos)) {
                return result;
            }
            IntList readDetailInstList = new IntList();
            // The capacity is a guess of five entries per top-level path. The predecessor is added
            // so that its address can be looked up when the field names are matched.
            Int2ObjectMap<long[]> instBaseInfoMap = new Int2ObjectMap<>(long[].class, gcPath2RootInfos.size() * 5);
            instBaseInfoMap.put(gcPath2RootParam.getPredecessorId(), new long[5]);
            // Fills all five base slots for every node in the tree and collects their ids,
            // including the predecessor, for field-name reading.
            readAllInstInfo(gcPath2RootInfos, dirPath, readDetailInstList, instBaseInfoMap);
            int[] readDetailInstArr = readDetailInstList.getValues();
            // 去重得到最终需要查询inst实例
            readDetailInstArr = ArrayUtil.sortAndFilter(readDetailInstArr);

            List<Object> heapDumpBaseList = IndexFileUtil.readGcClassDumpMap(dirPath);
            Map<String, Integer> heapDumpReadParam = getHeapDumpReadParam(heapDumpBaseList);
            Map<Integer, GcClassDump> gcClassDumpMap = getClassDumpMap(heapDumpBaseList);
            Int2ObjectMap<Map<Long, String>> instFieldInfo = readInstFieldInfo(readDetailInstArr, instBaseInfoMap,
                gcClassDumpMap, gcPath2RootParam, heapDumpReadParam);
            // Top-level rows are reached from the queried object. fillGcPath2RootInfo passes each
            // parent's id down to its child list in the same way.
            gcPath2RootInfos.get(0).setPreId(gcPath2RootParam.getPredecessorId());
            // Order matters: names are built first, string values are appended to those names, and
            // sorting comes last because it only uses heap sizes.
            fillGcPath2RootInfo(gcPath2RootInfos, instFieldInfo, instBaseInfoMap, gcClassDumpMap, rootDumpMap);
            fillStrVal(heapRecording, gcPath2RootInfos, instBaseInfoMap, heapDumpReadParam, gcClassDumpMap);
            sortResult(gcPath2RootInfos, gcPath2RootParam);
            result.setData(gcPath2RootInfos);
            return result;
        } catch (IOException | ClassNotFoundException ex) {
            log.error("find shortest2gcRoot error classIndex:{},message:{}", gcPath2RootParam.getPredecessorId(),
                ex.getStackTrace());
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.JVM_HEAP_PARSE_ERROR, ex);
        }
    }

    @Override
    public int countHeapFileByUser(String userId) {
        // A blank user id counts as zero. Otherwise only recordings in the saved list (isRecording
        // true) count, which is the figure preCheck compares with the limit.
        if (Strings.isEmpty(userId)) {
            return 0;
        }
        List<HeapRecording> heapRecordings = heapRecordRepository.findByCreatedByAndIsRecordingIsTrue(userId);
        return heapRecordings == null ? 0 : heapRecordings.size();
    }

    /**
     * 上传heap dump文件
     *
     * @param multipartFile 文件信息
     * @return HeapRecording
     */
    @Override
    public HeapRecording uploadRecording(MultipartFile multipartFile) {
        // Limits and file checks run before anything is written to disk.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        preCheck(multipartFile, user);
        // upload heap dump file
        String recordId = UUID.randomUUID().toString();
        // Each upload gets its own directory under dataDir/heapdump, named by a new UUID. The same
        // id becomes the recording id, and readInstFieldInfo and resolveInstRef open the dump as
        // path/id.
        String path = properties.getRecording().getDataDir() + File.separator + "heapdump"
            + File.separator + recordId;
        String filePath = FileExtUtils.uploadFile(multipartFile, recordId, path);
        boolean isHeapFile = HeapRecordingUtils.isHeapDumpFile(filePath);
        // A file that is not a heap dump is deleted at once and the request fails with 400, so no
        // recording row is stored.
        if (!isHeapFile) {
            log.error("It's not a valid heap dump file. filePath : {}", filePath);
            FileUtils.deleteFile(filePath);
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.HEAP_FILE_TYPE_INVALID);
        }
        long millis = System.currentTimeMillis();
        // createTime and importTime share one timestamp. isRecording true places the upload in the
        // user's lists, and the state starts at NEW.
        HeapRecording recording = HeapRecording.builder().createdBy(user.getId()).userName(user.getUsername())
            .createTime(millis).importTime(millis).path(path).alias(multipartFile.getOriginalFilename())
            .state(HeapState.NEW).id(recordId).isRecording(true).source(Source.IMPORT).build();
        heapRecordRepository.save(recording);
        // 开启解析任务
        HprofParserTask task = new HprofParserTask(recordId, path, heapRecordRepository);
        task.putCache();
        ThorThreadPoolUtils.getInstance().serializedExecute(task);
        return recording;
    }


    @Override
    public List<HeapRecording> findByUserId(String userId) {
        // Returns the user's saved recordings, each with namespace and pod name filled in from its
        // JVM.
        return heapRecordRepository.findByCreatedByAndIsRecordingIsTrue(userId).stream()
            .map(record -> {
                setNamespaceAndPodName(record);
                return record;
            })
            .collect(Collectors.toList());
    }

    /**
     * Sets namespace and pod name from the linked JVM. A null jvmId or a missing JVM sets both to
     * empty strings rather than leaving them null.
     */
    private void setNamespaceAndPodName(HeapRecording record) {
        String jvmId = record.getJvmId();
        Optional<Jvm> jvm = Optional.ofNullable(jvmId)
            .flatMap(jvmRepository::findById);
        jvm.ifPresentOrElse(j -> {
            record.setNamespace(j.getNamespace());
            record.setPodName(j.getPodName());
        }, () -> {
            record.setNamespace("");
            record.setPodName("");
        });
    }

    @Override
    public List<HeapRecording> findByUserIdAndIp(String userId, String ip) {
        return heapRecordRepository.findByCreatedByAndIpAndIsRecordingIsTrue(userId, ip)
            .stream()
            .map(record -> {
                setNamespaceAndPodName(record);
                return record;
            })
            .collect(Collectors.toList());
    }

    @Override
    public List<HeapRecording> findAllRecords() {
        return heapRecordRepository.findAll()
            .stream()
            .map(record -> {
                setNamespaceAndPodName(record);
                return record;
            })
            .collect(Collectors.toList());
    }

    @Override
    public HeapRecording findByRecordId(String heapId, ThorUserDetails user) {
        // Access is allowed when the caller holds the heap-recording resource permission, or
        // otherwise only when the caller created the recording.
        Optional<HeapRecording> heapRecording = heapRecordRepository.findById(heapId);
        if (heapRecording.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.HEAP, heapId);
        }
        if (!permissionSettingService.checkResourcePermission(ResourceNameEnum.HEAP_RECORDING.getName())
            && !user.getId().equals(heapRecording.get().getCreatedBy())) {
            throw new PermissionDenyException();
        }
        return heapRecording.get();
    }

    @Override
    public Result<Void> deleteHeapRecord(String heapId, ThorUserDetails user, boolean hasPermission) {
        Optional<HeapRecording> heapRecording = heapRecordRepository.findById(heapId);
        if (heapRecording.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.HEAP, heapId);
        }
        HeapRecording recording = heapRecording.get();
        // Admins, callers with hasPermission, and the creator may delete. Anyone else gets
        // PermissionDenyException.
        if (!user.isAdmin() && !hasPermission && !user.getId().equals(recording.getCreatedBy())) {
            throw new PermissionDenyException();
        }
        // For self-collected recordings, the newest recording of the same JVM is kept. Ordinary
        // users compare only against their own recordings, while admins and permitted callers
        // compare against all recordings of that JVM.
        boolean isMaxRecordingId = false;
        if (recording.getSource() == Source.SELF_COLLECTION) {
            List<HeapRecording> all = heapRecordRepository.findByJvmId(recording.getJvmId());
            if (!user.isAdmin() && !hasPermission) {
                String maxRecordingId = all.stream().filter(item -> Objects.nonNull(item.getCreateTime()))
                    .filter(item -> user.getId().equals(item.getCreatedBy()))
                    .max(Comparator.comparing(HeapRecording::getCreateTime)).map(HeapRecording::getId).orElse(null);
                isMaxRecordingId = Objects.equals(heapId, maxRecordingId);
            } else {
                String maxRecordingId = all.stream().filter(item -> Objects.nonNull(item.getCreateTime()))
                    .max(Comparator.comparing(HeapRecording::getCreateTime)).map(HeapRecording::getId).orElse(null);
                isMaxRecordingId = Objects.equals(heapId, maxRecordingId);
            }
        }
        // A saved snapshot or the newest recording is only removed from the list by setting
        // isRecording false. Otherwise the row is deleted and its files removed.
        if (recording.hasSavedSnapshot() || isMaxRecordingId) {
            recording.setIsRecording(false);
            heapRecordRepository.save(recording);
        } else {
            // Any parser task still registered under this id is stopped before the files are
            // scheduled for deletion.
            Optional.ofNullable(HprofParserTask.getTask(heapId)).ifPresent(HprofParserTask::stop);
            // The delete waits 5000 ms on a pool thread, and it still runs in finally if the sleep
            // is interrupted. The repository row is deleted at once on the request thread.
            ThorThreadPoolUtils.getInstance().execute(() -> {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    log.error("occur a Interrupted error ", e);
                } finally {
                    FileUtils.deleteFile(recording.getPath());
                }
            });
            heapRecordRepository.deleteById(heapId);
        }
        return Result.success();
    }

    @Override
    public void downloadRecording(ThorUserDetails user, String heapId,
                                  HttpServletResponse response) {
        Optional<HeapRecording> heapRecording = heapRecordRepository.findById(heapId);
        if (heapRecording.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.HEAP, heapId);
        }
        // Only the creator may download. Permission flags do not widen access here, unlike
        // deleteHeapRecord.
        if (!user.getId().equals(heapRecording.get().getCreatedBy())) {
            log.error("record user is not equal with downloader. record user : {}, downloader: {}",
                heapRecording.get().getCreatedBy(), user.getId());
            throw new PermissionDenyException();
        }
        response.setContentType("application/octet-stream");
        // The attachment file name is the recording's alias, which for uploads is the original
        // file name.
        response.setHeader("Content-Disposition", "attachment;filename=" + heapRecording.get().getAlias());
        FileExtUtils.downloadFile(heapRecording.get().getPath(), heapId, response);
    }

    private void preCheck(MultipartFile multipartFile, ThorUserDetails user) {
        // heap dump count limit check
        int count = heapDumpService.countHeapFileByUser(user.getId());
        int maxLimit = settings.getInt(SettingConfig.HEAP_MAX_COUNT);
        if (count >= maxLimit) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.HEAP_RECORDING_REACH_LIMIT);
        }
        // heap dump size limit check
        long maxSize = settings.getInt(SettingConfig.HEAP_MAX_SIZE);
        if (multipartFile.getSize() > maxSize * 1024 * 1024) {
            log.error("recording size exceeds limit when upload recording.");
            if (user.isAdmin()) {
                throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.ADMIN_HEAP_SIZE_LIMIT, maxSize);
            } else {
                throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.HEAP_SIZE_LIMIT, maxSize);
            }
        }
        // The size and count checks come before the general upload check, so the limit errors are
        // reported first.
        fileService.uploadFileCheck(multipartFile, properties.getRecording().getDataDir());
    }

    private void fillStrVal(HeapRecording heapRecording, List<GcPath2RootInfo> gcPath2RootInfos,
        Int2ObjectMap<long[]> instBaseInfoMap, Map<String, Integer> heapDumpReadParam,
        Map<Integer, GcClassDump> gcClassDumpMap) throws IOException {
        // readStrVal returns string values keyed by instance index, using base info that
        // readAllInstInfo has already filled.
        Map<Integer, String> strIndex2Val = InstResolveUtil.readStrVal(heapRecording.getPath(),
            heapRecording.getId(), gcClassDumpMap, heapDumpReadParam, instBaseInfoMap);
        // Only the rows in the given list get a value appended. Their child lists are not visited
        // here.
        for (GcPath2RootInfo gcPath2RootInfo : gcPath2RootInfos) {
            String strVal = strIndex2Val.get(gcPath2RootInfo.getId());
            if (Objects.nonNull(strVal)) {
                gcPath2RootInfo.setClassName(gcPath2RootInfo.getClassName() + " " + strVal);
            }
        }
    }

    /**
     * 查询会导致排除的引用
     *
     * @param dirPath 文件索引目录
     * @param gcPath2RootParam 请求参数
     * @return  Int2ObjectMap<IntSet> reference排除映射  id:[classId]
     * @throws IOException 查询异常
     */
    private Int2ObjectMap<IntSet> findExcludeRef(String dirPath,
        GcPath2RootParam gcPath2RootParam) throws IOException {
        // Each reference kind the request did not ask for adds its relation map. Asking for all
        // three kinds returns an empty map.
        List<Int2ObjectMap<IntSet>> needExcludeList = new ArrayList<>();
        if (!gcPath2RootParam.isNeedPhantomRef()) {
            Int2ObjectMap<IntSet> phantomRef = InstResolveUtil.findReferenceRelation(dirPath,
                ReferenceEnum.PHANTOM_REFERENCE);
            needExcludeList.add(phantomRef);
        }
        if (!gcPath2RootParam.isNeedSoftRef()) {
            Int2ObjectMap<IntSet> softRef = InstResolveUtil.findReferenceRelation(dirPath,
                ReferenceEnum.SOFT_REFERENCE);
            needExcludeList.add(softRef);
        }
        if (!gcPath2RootParam.isNeedWeakRef()) {
            Int2ObjectMap<IntSet> weakRef = InstResolveUtil.findReferenceRelation(dirPath,
                ReferenceEnum.WEAK_REFERENCE);
            needExcludeList.add(weakRef);
        }
        Int2ObjectMap<IntSet> excludeRef = new Int2ObjectMap<>(IntSet.class);
        // Maps are merged by key. An existing set absorbs the incoming one, otherwise the incoming
        // set object itself is stored and may be extended by later maps.
        needExcludeList.forEach(item -> item.forEach((key, value) -> Optional.ofNullable(excludeRef.get(key))
            .ifPresentOrElse(itemSet -> itemSet.addAll(value), () -> excludeRef.put(key, value))));
        return excludeRef;
    }

    private void fillGcPath2RootInfo(List<GcPath2RootInfo> path2RootInfos,
        Int2ObjectMap<Map<Long, String>> instFieldInfo, Int2ObjectMap<long[]> instBaseInfoMap,
        Map<Integer, GcClassDump> gcClassDumpMap, Int2ObjectMap<GcRootDump> rootDumpMap) {
        // All rows in one list share the same parent id. The caller sets it on the first element
        // before each call, including the recursive calls below.
        int preId = path2RootInfos.get(0).getPreId();
        path2RootInfos.forEach(item -> {
            long[] instBaseInfo = instBaseInfoMap.get(item.getId());
            // Base-info slots: 0 shallow, 1 retained, 2 class index, 3 address, 4 position. The
            // address is used both for the hex display and for field matching.
            item.setRetainedHeap(instBaseInfo[1]);
            item.setShallowHeap(instBaseInfo[0]);
            item.setAddress(instBaseInfo[3]);
            item.setGcRoot(Objects.nonNull(rootDumpMap.get(item.getId())));
            StringBuilder name = new StringBuilder();
            // Class objects are named after the class they represent and get the "class " prefix.
            // Other objects are named after their own class.
            AtomicReference<GcClassDump> classDumpAtomic = fillInstClassInfo(gcClassDumpMap, item,
                (int) instBaseInfo[2], name);
            name.append(ClassNameHelper.getInstance().transferClassName(classDumpAtomic.get().getName()))
                .append(" 0x").append(Long.toHexString(instBaseInfo[3]));
            fillGcRootInfo(item, rootDumpMap, name);
            item.setClassName(name.toString());
            Map<Long, String> fieldInfoMap = instFieldInfo.get(item.getId());
            Optional.ofNullable(fieldInfoMap).ifPresent(info -> {
                // Looks up, in this row's own field map, the field that holds the address of the
                // row it was reached from. If field next holds that address, the name becomes
                // "next " plus the name.
                String fieldName = info.get(instBaseInfoMap.get(preId)[3]);
                if (Objects.nonNull(fieldName)) {
                    item.setClassName(fieldName + " " + item.getClassName());
                } else {
                    // No matching field gives the java-local label unless the name contains "[]".
                    // Arrays keep their name, since readInstFieldInfo builds no field map for
                    // non-instance records.
                    if (!item.getClassName().contains("[]")) {
                        item.setClassName(JAVA_LOCAL_TAG + " " + item.getClassName());
                    } else {
                        item.setClassName(item.getClassName());
                    }
                }
            });
        });
        // Recursion sets each child list's parent id on its first element, then fills that list
        // the same way.
        for (GcPath2RootInfo path2RootInfo : path2RootInfos) {
            List<GcPath2RootInfo> childList = path2RootInfo.getChildList();
            if (Objects.nonNull(childList) && !childList.isEmpty()) {
                childList.get(0).setPreId(path2RootInfo.getId());
                fillGcPath2RootInfo(childList, instFieldInfo, instBaseInfoMap, gcClassDumpMap, rootDumpMap);
            }
        }
    }

    private void sortResult(List<GcPath2RootInfo> gcPath2RootInfos, GcPath2RootParam param) {
        // Sorts by shallow heap or by retained heap. Descending order is done by multiplying the
        // key by -1, so 10 and 30 become -10 and -30 and 30 comes first.
        gcPath2RootInfos.sort(Comparator.comparing(item -> {
            int ascNum = ASC.equals(param.getSort()) ? 1 : -1;
            if (SHALLOW_HEAP.equals(param.getSortBy())) {
                return item.getShallowHeap() * ascNum;
            }
            return item.getRetainedHeap() * ascNum;
        }));
        // Every level of the tree is sorted with the same key and direction.
        for (GcPath2RootInfo gcPath2RootInfo : gcPath2RootInfos) {
            List<GcPath2RootInfo> childList = gcPath2RootInfo.getChildList();
            if (Objects.nonNull(childList)) {
                sortResult(childList, param);
            }
        }
    }

    private Int2ObjectMap<Map<Long, String>> readInstFieldInfo(int[] instArr,
        Int2ObjectMap<long[]> instBaseInfoMap, Map<Integer, GcClassDump> gcClassDumpMap,
        GcPath2RootParam param, Map<String, Integer> heapDumpReadParam) throws IOException {
        // The raw dump file lives in the recording directory and is named by the recording id.
        String heapDumpFilePath = param.getHeapRecording().getPath() + File.separator
            + param.getHeapRecording().getId();
        checkPathValid(heapDumpFilePath);
        Int2ObjectMap<Map<Long, String>> inst2FieldName = new Int2ObjectMap<>(Map.class);
        // One forward-only stream is shared by the whole loop. Every skip is measured from the
        // bytes already consumed, so the positions must grow along instArr.
        try (HprofDataInputStream in = new HprofDataInputStream(
            new BufferedInputStream(new FileInputStream(heapDumpFilePath), 1024))) {
            // Class objects use their static reference fields plus the class, loader and
            // superclass ids. Other objects are decoded from the raw dump at their recorded
            // position.
            for (int inst : instArr) {
                GcClassDump gcClassDump = gcClassDumpMap.get(inst);
                if (Objects.nonNull(gcClassDump)) {
                    Map<Long, String> fieldNameMap = getFieldNameMap(gcClassDump.getStaticFields());
                    fieldNameMap.put(gcClassDump.getClassId(), CLASS_TAG);
                    fieldNameMap.put(gcClassDump.getClassLoaderId(), CLASS_LOADER_TAG);
                    fieldNameMap.put(gcClassDump.getSuperClassId(), SUPER_TAG);
                    inst2FieldName.put(inst, fieldNameMap);
                } else {
                    // Id size, reference size and alignment come from the read parameters stored
                    // with the class index. A missing key would fail when unboxed.
                    SubHeapDumpRead subHeapDumpRead = new SubHeapDumpRead(in,
                        heapDumpReadParam.get("globalIdSize"),
                        heapDumpReadParam.get("refSize"),
                        heapDumpReadParam.get("fieldAlign"),
                        heapDumpReadParam.get("alignSize"));
                    long[] instBaseInfo = instBaseInfoMap.get(inst);
                    // Slot 4 is the position just past the record's tag byte. With position 1000
                    // and 600 bytes consumed, the skip is 1000 - 1 - 600 = 399, leaving the tag at
                    // offset 999 as the next byte read.
                    ReadWriteUtil.skip(in, (instBaseInfo[4]) - 1 - in.getCount());
                    // 0x21: instance dump sub-record
                    if (in.readUnsignedByte() == 33) {
                        // A one-entry map holding the instance's own class dump (class index in
                        // slot 2) is given to readGcInstance to decode this record's fields.
                        HashMap<Long, GcClassDump> classDumpMap = new HashMap<>();
                        gcClassDump = gcClassDumpMap.get((int) instBaseInfo[2]);
                        classDumpMap.put(gcClassDump.getId(), gcClassDump);
                        GcInstanceDump gcInstanceDump = subHeapDumpRead.readGcInstance(classDumpMap, true);
                        List<HField> instFields = gcInstanceDump.getInstFields();
                        Map<Long, String> fieldNameMap = getFieldNameMap(instFields);
                        inst2FieldName.put(inst, fieldNameMap);
                    }
                }
            }
        }
        return inst2FieldName;
    }

    private void readAllInstInfo(List<GcPath2RootInfo> gcPath2RootInfos, String dirPath,
        IntList readDetailInstList, Int2ObjectMap<long[]> instBaseInfoMap) throws IOException {
        // Every id in the tree gets a fresh five-slot array, all arrays are filled in one pass,
        // and then all keys, including the predecessor added by the caller, are returned for field
        // reading.
        addAllInst(gcPath2RootInfos, instBaseInfoMap);
        InstResolveUtil.fillInstBaseInfo(dirPath, instBaseInfoMap);
        readDetailInstList.addAll(instBaseInfoMap.getAllKeys());
    }

    private void addAllInst(List<GcPath2RootInfo> gcPath2RootInfos, Int2ObjectMap<long[]> instBaseInfoMap) {
        gcPath2RootInfos.forEach(item -> {
            // An object that appears in several branches is stored once. Later puts replace the
            // array, which is harmless because filling happens only after the whole tree has been
            // walked.
            instBaseInfoMap.put(item.getId(), new long[5]);
            List<GcPath2RootInfo> childList = item.getChildList();
            if (Objects.nonNull(childList)) {
                addAllInst(childList, instBaseInfoMap);
            }
        });
    }

    /**
     * shortestRefInfo.index holds the parent of node i at position i, and this scan collects the
     * children of preId. With all = [-1, 0, 0, 1] and preId -1 the result is [0], and with preId 0
     * it is [1, 2].
     */
    private void readShortest2tRoot(String shortest2RootDir, int preId, IntList childList) throws IOException {
        IntIndexReader reader = null;
        try {
            File file = new File(shortest2RootDir + File.separator + "shortestRefInfo.index");
            reader = new IntIndexReader(file);
            int[] all = reader.getAll();
            for (int i = 0; i < all.length; i++) {
                if (all[i] == preId) {
                    childList.add(i);
                }
            }
        } finally {
            if (Objects.nonNull(reader)) {
                reader.close();
            }
        }
    }

    private Shortest2RootCollection<GcShortest2GcRootInfo> findRefPathInstList(GcShortest2GcRootParam param,
        String[] path, Map<Integer, GcClassDump> gcClassDumpMap, Int2ObjectMap<GcRootDump> rootDumpMap,
        Map<String, Integer> heapDumpReadParam) throws IOException {
        Shortest2RootCollection<GcShortest2GcRootInfo> result = Shortest2RootCollection
            .<GcShortest2GcRootInfo>builder().build();
        // predecessorId -1 asks for the top level of the tree. Any other value asks for the
        // children of that node.
        Integer predecessorId = param.getPredecessorId();
        IntList childList = new IntList(1024);
        readShortest2tRoot(path[1], predecessorId, childList);
        // The total is the full child count, set before paging, so the client can tell when it has
        // loaded everything.
        result.setTotalElements((long) childList.size());
        // If the client already holds every child, only the totals are returned and no instance
        // data is read.
        if (childList.size() <= param.getCurrentTotal()) {
            return result;
        }
        // 通过图索引（shortestRefInfo）读取父节点指向的子节点，然后读取所有的子节点instInfo,再对其进行排序
        Map<Integer, LongList> refPathInstMap = readRefPathInstByPage(param, path, childList.getValues(), result);
        Map<Integer, String> strIndex2Val = InstResolveUtil.readStrVal(param.getHeapRecording().getPath(),
            param.getHeapRecording().getId(), gcClassDumpMap, heapDumpReadParam, refPathInstMap);
        List<GcShortest2GcRootInfo> shortestInfos = fillRefPathInstInfo(param, refPathInstMap, gcClassDumpMap,
            rootDumpMap, strIndex2Val);
        result.setMembers(shortestInfos);
        // 如果传入的id有值，那么需要额外展示属性信息
        if (predecessorId != -1) {
            resolveInstRef(param, gcClassDumpMap, heapDumpReadParam, shortestInfos);
        }
        // 只有一个实例 且属于传入的class ，就无需展开
        IntSet classIds = param.getClassIdSet();
        for (GcShortest2GcRootInfo item : shortestInfos) {
            // A row needs no expanding only when it references exactly one object and belongs to
            // one of the queried classes. Every other row can be expanded.
            item.setExpand(item.getRefObjects() != 1 || !classIds.contains((int) item.getClassId()));
        }
        return result;
    }

    /**
     * Prefixes each child row with the predecessor's field that holds the child's address, using
     * the same rules as fillGcPath2RootInfo but for one predecessor.
     */
    private void resolveInstRef(GcShortest2GcRootParam param, Map<Integer, GcClassDump> gcClassDumpMap,
        Map<String, Integer> heapDumpReadParam, List<GcShortest2GcRootInfo> gcShortest2GCRootInfos) throws IOException {
        if (Objects.isNull(param)) {
            return;
        }
        Map<Long, String> fieldNameMap = new HashMap<>();
        GcClassDump gcClassDump = gcClassDumpMap.get(param.getPredecessorId());
        boolean isArray = true;
        // A predecessor found in the class map is a class object, so its static reference fields
        // and its class, loader and superclass ids are used.
        if (Objects.nonNull(gcClassDump)) {
            fieldNameMap = getFieldNameMap(gcClassDump.getStaticFields());
            fieldNameMap.put(gcClassDump.getClassId(), CLASS_TAG);
            fieldNameMap.put(gcClassDump.getClassLoaderId(), CLASS_LOADER_TAG);
            fieldNameMap.put(gcClassDump.getSuperClassId(), SUPER_TAG);
            isArray = false;
        } else {
            String heapDumpFilePath = param.getHeapRecording().getPath() + File.separator
                + param.getHeapRecording().getId();
            checkPathValid(heapDumpFilePath);
            try (HprofDataInputStream in = new HprofDataInputStream(
                new BufferedInputStream(new FileInputStream(heapDumpFilePath), 1024))) {
                SubHeapDumpRead subHeapDumpRead = new SubHeapDumpRead(in,
                    heapDumpReadParam.get("globalIdSize"),
                    heapDumpReadParam.get("refSize"),
                    heapDumpReadParam.get("fieldAlign"),
                    heapDumpReadParam.get("alignSize"));
                // A fresh stream starts at offset 0, so skipping position - 1 leaves the tag byte
                // as the next byte read, as in readInstFieldInfo.
                ReadWriteUtil.skip(in, param.getPosition() - 1);
                // 0x21: instance dump sub-record
                if (in.readUnsignedByte() == 33) {
                    HashMap<Long, GcClassDump> classDumpMap = new HashMap<>();
                    // The class comes from preClassId sent by the client, not from the index, so
                    // the request must carry the predecessor's class.
                    gcClassDump = gcClassDumpMap.get(param.getPreClassId());
                    classDumpMap.put(gcClassDump.getId(), gcClassDump);
                    GcInstanceDump gcInstanceDump = subHeapDumpRead.readGcInstance(classDumpMap, true);
                    List<HField> instFields = gcInstanceDump.getInstFields();
                    fieldNameMap = getFieldNameMap(instFields);
                    isArray = false;
                }
            }
        }
        // When no field matches, rows are prefixed with the java-local label when the predecessor
        // is a class or an instance. Otherwise, when isArray is still true because the record was
        // not an instance dump, the names stay unchanged.
        for (GcShortest2GcRootInfo item : gcShortest2GCRootInfos) {
            if (Objects.nonNull(fieldNameMap.get(item.getAddress()))) {
                item.setClassName(fieldNameMap.get(item.getAddress()) + " " + item.getClassName());
            } else {
                if (!isArray) {
                    item.setClassName(JAVA_LOCAL_TAG + " " + item.getClassName());
                } else {
                    item.setClassName(item.getClassName());
                }
            }
        }
    }

    /**
     * Keeps only reference-typed fields and keys them by their value when it is a Long. Fields
     * that point at the same address are joined, so a and b both holding 0x10 map to "a,b".
     */
    private Map<Long, String> getFieldNameMap(List<HField> fields) {
        return fields.stream()
            .filter(item -> TypeCodes.isRef(item.getDateType()))
            .collect(Collectors.toMap(field -> {
                Long result = null;
                if (field.getValue() instanceof Long) {
                    result = (Long) field.getValue();
                }
                return result;
            }, HField::getName, (aVal, bVal) -> aVal + "," + bVal));
    }

    private List<GcShortest2GcRootInfo> fillRefPathInstInfo(GcShortest2GcRootParam param,
        Map<Integer, LongList> refPathInstMap, Map<Integer, GcClassDump> classDumpMap,
        Int2ObjectMap<GcRootDump> rootDumpMap, Map<Integer, String> strIndex2Val) {
        // Copies slots 0 to 6 of each child's LongList into a row. The map key, the node index,
        // becomes the row id.
        List<GcShortest2GcRootInfo> shortestPathInstList = refPathInstMap.entrySet().stream().map(item -> {
            LongList valueList = item.getValue();
            GcShortest2GcRootInfo result = GcShortest2GcRootInfo.builder()
                .shallowHeap(valueList.get(SHALLOW_SEQ))
                .retainedHeap(valueList.get(RETAINED_SEQ))
                .refObjects(valueList.get(REF_OBJECTS_SEQ))
                .refShallowHeap(valueList.get(REF_SHALLOW_SEQ))
                .classId(valueList.get(CLASS_SEQ)).position(valueList.get(4)).build();
            result.setId(item.getKey());
            result.setAddress(valueList.get(3));
            return result;
        }).collect(Collectors.toList());
        // Names are built as in the dominator view: class prefix, readable name, hex address, root
        // tag and string value. The rows are then sorted with shortestPaths2GcRootSort.
        return shortestPathInstList.stream().peek(item -> {
            StringBuilder name = new StringBuilder();
            AtomicReference<GcClassDump> classDumpAtomic = fillInstClassInfo(classDumpMap, item,
                (int) item.getClassId(), name);
            name.append(ClassNameHelper.getInstance().transferClassName(classDumpAtomic.get().getName()))
                .append(" 0x").append(Long.toHexString(item.getAddress()));
            fillGcRootInfo(item, rootDumpMap, name);
            Optional.ofNullable(strIndex2Val.get(item.getId())).ifPresent(strVal -> name.append(" " + strVal));
            item.setClassName(name.toString());
        }).sorted((before, after) -> shortestPaths2GcRootSort(param, before, after)).collect(Collectors.toList());
    }

    /**
     * An unknown sortBy falls through to refObjects. Descending order negates the result, and ties
     * fall back to ascending address whatever the direction.
     */
    private int shortestPaths2GcRootSort(GcShortest2GcRootParam param, GcShortest2GcRootInfo before,
        GcShortest2GcRootInfo after) {
        int compareValue;
        switch (param.getSortBy()) {
            case SHALLOW_HEAP:
                compareValue = before.getShallowHeap().compareTo(after.getShallowHeap());
                break;
            case RETAINED_HEAP:
                compareValue = before.getRetainedHeap().compareTo(after.getRetainedHeap());
                break;
            case REF_SHALLOW_HEAP:
                compareValue = before.getRefShallowHeap().compareTo(after.getRefShallowHeap());
                break;
            default:
                compareValue = before.getRefObjects().compareTo(after.getRefObjects());
                break;
        }
        if (!ASC.equals(param.getSort())) {
            compareValue = -1 * compareValue;
        }
        if (compareValue == 0) {
            compareValue = before.getAddress().compareTo(after.getAddress());
        }
        return compareValue;
    }

    /**
     * Reads every child, merges base info with its referenced-object count and shallow heap, adds
     * to the collection totals, and passes each row to TopSortHelper with the cursor of the last
     * row the client holds.
     */
    private Map<Integer, LongList> readRefPathInstByPage(GcShortest2GcRootParam param, String[] path,
        int[] childrenArr, Shortest2RootCollection<GcShortest2GcRootInfo> result) throws IOException {
        GcShortest2GcRootInfo prevObj = param.getCurrentLastObj();
        boolean isExistLastObj = Objects.nonNull(prevObj);
        int sortSeq = initSortSeq(param.getSortBy());
        long currentSortLastValue = initCurrentSortLastValue(param.getSortBy(), prevObj, isExistLastObj);
        // maxSize is capped by the number of children. With currentTotal 40, size 20 and 50
        // children, maxSize is 50 and subLength is 10.
        int maxSize = param.getCurrentTotal() + param.getSize();
        maxSize = Math.min(maxSize, childrenArr.length);
        int subLength = maxSize - param.getCurrentTotal();
        SimpleRandomIndexReader instRead = null;
        try {
            Int2ObjectMap<long[]> baseInfoMap = getInstBaseInfo(childrenArr, path[0]);
            // Without a previous row, or without an id on it, the id cursor is -1.
            int currentLastId = isExistLastObj && Objects.nonNull(prevObj.getId()) ? prevObj.getId() : -1;
            TopSortHelper topSortHelper = new TopSortHelper.Builder().index(sortSeq)
                .initSortAndLength(maxSize, subLength, currentSortLastValue)
                .isAsc(ASC.equals(param.getSort())).sortIdBefore(currentLastId).build();
            // instanceInfo lives in the shortest-path folder, not the index directory, because its
            // counts depend on the cached graph.
            instRead = new SimpleRandomIndexReader(path[1], "instanceInfo");
            for (int subNodeIndex : childrenArr) {
                LongList instValue = instRead.readValues(subNodeIndex);
                long[] baseInfo = baseInfoMap.get(subNodeIndex);
                LongList resultValue = new LongList(8);
                for (long item : baseInfo) {
                    resultValue.add(item);
                }
                // The base info has five slots, so these two adds land at slots 5 and 6, matching
                // REF_OBJECTS_SEQ and REF_SHALLOW_SEQ.
                resultValue.add(REF_OBJECTS_SEQ, instValue.get(0));
                resultValue.add(REF_SHALLOW_SEQ, instValue.get(1));
                // The totals are summed over every child, not just the page. Each value is cast to
                // int before it is added.
                result.setTotalRefObjects(result.getTotalRefObjects() + (int) resultValue.get(REF_OBJECTS_SEQ));
                result.setTotalRefShallowHeap(
                    result.getTotalRefShallowHeap() + (int) resultValue.get(REF_SHALLOW_SEQ));
                result.setTotalSHallowHeap(result.getTotalSHallowHeap() + (int) baseInfo[0]);
                topSortHelper.put(subNodeIndex, resultValue);
            }
            return topSortHelper.getResult();
        } finally {
            if (Objects.nonNull(instRead)) {
                instRead.close();
            }
        }
    }

    /**
     * The default cursor is the previous row's refObjects count, or -1 with no previous row. A
     * matching sortBy swaps in that column when the previous row has it.
     */
    private long initCurrentSortLastValue(String sortBy, GcShortest2GcRootInfo prevObj, boolean isExistLastObj) {
        long currentSortLastValue = isExistLastObj ? prevObj.getRefObjects() : -1;
        if (Objects.equals(sortBy, SHALLOW_HEAP)) {
            currentSortLastValue = isExistLastObj && Objects.nonNull(prevObj.getShallowHeap())
                ? prevObj.getShallowHeap() : currentSortLastValue;
        }
        if (Objects.equals(sortBy, RETAINED_HEAP)) {
            currentSortLastValue = isExistLastObj && Objects.nonNull(prevObj.getRetainedHeap())
                ? prevObj.getRetainedHeap() : currentSortLastValue;
        }
        if (Objects.equals(sortBy, REF_SHALLOW_HEAP)) {
            currentSortLastValue = isExistLastObj && Objects.nonNull(prevObj.getRefShallowHeap())
                ? prevObj.getRefShallowHeap() : currentSortLastValue;
        }
        return currentSortLastValue;
    }

    /**
     * Maps the sort key to its LongList slot. Anything unrecognised sorts by referenced-object
     * count, slot 5.
     */
    private int initSortSeq(String sortBy) {
        int sortSeq = REF_OBJECTS_SEQ;
        if (Objects.equals(sortBy, SHALLOW_HEAP)) {
            sortSeq = SHALLOW_SEQ;
        }
        if (Objects.equals(sortBy, RETAINED_HEAP)) {
            sortSeq = RETAINED_SEQ;
        }
        if (Objects.equals(sortBy, REF_SHALLOW_HEAP)) {
            sortSeq = REF_SHALLOW_SEQ;
        }
        return sortSeq;
    }

    /**
     * Pre-creates one five-slot array per index. fillInstBaseInfo fills those arrays in place, so
     * the keys decide which instances are read.
     */
    private Int2ObjectMap<long[]> getInstBaseInfo(int[] childrenArr, String dirPath) throws IOException {
        Int2ObjectMap<long[]> baseInfoMap = new Int2ObjectMap<>(long[].class);
        for (int children : childrenArr) {
            baseInfoMap.put(children, new long[5]);
        }
        InstResolveUtil.fillInstBaseInfo(dirPath, baseInfoMap);
        return baseInfoMap;
    }

    private String parseShortest2Root(String dirPath, GcShortest2GcRootParam param,
        Int2ObjectMap<GcRootDump> rootDumpMap, int instCount) throws IOException {
        IntSet classIds = param.getClassIdSet();
        // The folder name depends only on the class set and the requested reference kinds.
        // Requests that differ only in paging share the cached graph.
        String saveDir = getShortest2RootFolder(dirPath, param, classIds);
        // 等待解析结束
        long millis = System.currentTimeMillis();
        boolean isOwner = true;
        // Polls every 100 ms until this request atomically claims the folder's entry in the map.
        // After 120000 ms it stops waiting and continues anyway without the claim. An interrupt is
        // logged but does not end the wait.
        while (shortestPathParseStatusMap.putIfAbsent(saveDir, true) != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log.warn("parse Shortest2 Root wait warn");
            }
            long time = System.currentTimeMillis() - millis;
            if (time > 120000) {
                isOwner = false;
                break;
            }
        }
        try {
            // 当文件未解析时，进入解析，否则通过解析的文件结果进行返回
            if (Files.notExists(Path.of(saveDir))) {
                if (!new File(saveDir).mkdirs()) {
                    log.warn("create file {} failed!", saveDir);
                }
                byte[] reachableInfoArr = InstResolveUtil.getReachableInfoArr(dirPath);
                // Only reachable instances of the requested classes, up to the param's instance
                // count, are the start points of the graph.
                int[] instanceIdArr = InstResolveUtil.findInstIndex(dirPath, classIds,
                    param.getInstanceCount(), reachableInfoArr);
                // 重复解析InstReference,获取图索引，非直接可达对象已经过滤
                InstanceRefParser instanceRefParser = new InstanceRefParser(dirPath, saveDir,
                    instanceIdArr, rootDumpMap,
                    new boolean[]{!param.isNeedSoftRef(), !param.isNeedWeakRef(), !param.isNeedPhantomRef()});
                instanceRefParser.setInstCount(instCount);
                instanceRefParser.parse();
            }
            return saveDir;
        } catch (IOException e) {
            FileUtils.deleteFile(saveDir);
            throw e;
        } finally {
            // Only a request that claimed the entry removes it. A request that gave up after the
            // timeout leaves the entry for the request holding it.
            if (isOwner) {
                shortestPathParseStatusMap.remove(saveDir);
            }
        }
    }

    /**
     * Example: one class id 42 with soft and weak references requested gives
     * dir/mergeShortest/classIndex_42_soft_weak. Several ids use the simple class name from the
     * request instead.
     */
    private String getShortest2RootFolder(String dirPath, GcShortest2GcRootParam param, IntSet classIdList) {
        StringBuilder saveDir = new StringBuilder(dirPath + File.separator + "mergeShortest");
        saveDir.append(File.separator);
        saveDir.append("classIndex_");
        if (classIdList != null && classIdList.size() == 1) {
            saveDir.append(classIdList.values()[0]);
        } else {
            saveDir.append(ClassNameHelper.getInstance().resolveSimpleClass(param.getClassName()));
        }
        if (param.isNeedSoftRef()) {
            saveDir.append("_soft");
        }
        if (param.isNeedWeakRef()) {
            saveDir.append("_weak");
        }
        if (param.isNeedPhantomRef()) {
            saveDir.append("_phantom");
        }
        return saveDir.toString();
    }

    private Long2ObjectMap<LongList> getHistogram(String dirPath) throws IOException {
        String histogramPath = dirPath + File.separator + "histogram.index";
        // histogram.index maps a class id to a LongList of instance count, shallow heap and
        // retained heap in slots 0 to 2.
        IndexReader reader = new SimpleIndexReader(histogramPath);
        return reader.readAllValue();
    }

    /**
     * Fills names, root tags, string values and heap shares for the page's dominator rows and
     * stores them, sorted, as the members.
     */
    private void initDominateResourceCollection(ResourceCollection<GcDomInfo> gcDomResult,
        List<GcDomInfo> domInfoList, Map<Integer, LongList> domHeapInfo, DomParam domParam, String dirPath)
        throws IOException, ClassNotFoundException {
        // 获取 class名 类型，数组值，加载器等
        List<Object> classIndexInfo = IndexFileUtil.readGcClassDumpMap(dirPath);
        IntList instList = new IntList(domHeapInfo.size() + 1);
        for (Integer key : domHeapInfo.keySet()) {
            instList.add(key);
        }
        // The addresses used for the string-value lookup come from the base info. The displayed
        // hex address comes from getIndex2Id.
        Int2ObjectMap<long[]> baseInfoMap = getInstBaseInfo(instList.getValues(), dirPath);
        // 获取占总内存的占比，需要获取所有Class对象以及总内存
        Map<Integer, GcClassDump> gcClassDumpMap = getClassDumpMap(classIndexInfo);
        // A missing or non-positive heap size is rejected here, because it is the divisor for
        // every row's percentage below.
        Long allHeapSize = getAllHeapSize(classIndexInfo);
        if (Objects.isNull(allHeapSize) || allHeapSize <= 0) {
            throw new IllegalStateException("all heap size mustn't be less than or equal to 0");
        }
        log.info("read root gc, allHeapSize, classDump success id:{}", domParam.getPredecessorId());
        String fileName = domParam.getHeapRecording().getId();
        Map<Integer, String> strIndex2Val = InstResolveUtil.readStrVal(dirPath, fileName, gcClassDumpMap,
            getHeapDumpReadParam(classIndexInfo), baseInfoMap);
        Map<Integer, Long> index2Id = getIndex2Id(domHeapInfo, dirPath);
        Int2ObjectMap<GcRootDump> rootDumpMap = IndexFileUtil.readGcRootDumpMap(dirPath);
        List<GcDomInfo> resultMembers = domInfoList.stream()
            .sorted((before, after) -> domInfoSortCompare(domParam, before, after))
            .peek(item -> {
                long classIndex = domHeapInfo.get(item.getId()).get(CLASS_SEQ);
                StringBuilder name = new StringBuilder();
                AtomicReference<GcClassDump> classDumpAtomic = fillInstClassInfo(gcClassDumpMap, item,
                    (int) classIndex, name);
                name.append(ClassNameHelper.getInstance().transferClassName(classDumpAtomic.get().getName()))
                    .append(" 0x").append(Long.toHexString(index2Id.get(item.getId())));
                fillGcRootInfo(item, rootDumpMap, name);
                name.append(Objects.nonNull(strIndex2Val.get(item.getId()))
                    ? " " + strIndex2Val.get(item.getId()) : "");
                item.setClassName(name.toString());
                // The share is a fraction rounded half-up to 4 places: retained 2500 of 10000
                // gives 0.2500, which is 25 percent.
                BigDecimal percentage = new BigDecimal(item.getRetainedHeap())
                    .divide(new BigDecimal(allHeapSize), 4, RoundingMode.HALF_UP);
                item.setPercentage(percentage.doubleValue());
            })
            .collect(Collectors.toList());
        gcDomResult.setMembers(resultMembers);
        log.info("all info read over id:{}", domParam.getPredecessorId());
    }

    /**
     * Slot 0 of each instIdPosition record is the object id. It is shown as the hex address in the
     * dominator row names.
     */
    private Map<Integer, Long> getIndex2Id(Map<Integer, LongList> domHeapInfo, String dirPath) throws IOException {
        HprofIdPositionIOUtils hprofIdPositionIOUtils = null;
        try {
            hprofIdPositionIOUtils = new HprofIdPositionIOUtils(dirPath, "instIdPosition", -1, false);
            Map<Integer, Long> index2Id = new HashMap<>();
            for (Integer index : domHeapInfo.keySet()) {
                index2Id.put(index, hprofIdPositionIOUtils.readValue(index)[0]);
            }
            return index2Id;
        } finally {
            if (Objects.nonNull(hprofIdPositionIOUtils)) {
                hprofIdPositionIOUtils.closeReader();
            }
        }
    }

    /**
     * Starts with the instance's class dump. If the row's own id is a key in the class map, the
     * row is a class object: it is marked, prefixed "class " and named after its own dump, and the
     * AtomicReference lets the lambda swap that in.
     */
    private AtomicReference<GcClassDump> fillInstClassInfo(Map<Integer, GcClassDump> gcClassDumpMap, HeapDumpInfo item,
        int classIndex, StringBuilder name) {
        AtomicReference<GcClassDump> classDumpAtomic = new AtomicReference<>(gcClassDumpMap.get(classIndex));
        Optional.ofNullable(gcClassDumpMap.get(item.getId())).ifPresent(record -> {
            item.setClass(true);
            name.append(CLASS_STR);
            classDumpAtomic.getAndSet(record);
        });
        return classDumpAtomic;
    }

    /**
     * Retained heap descending is the default, and a sort of "asc" makes it ascending. Ties are
     * broken by ascending id in both directions, so paging with a last-row cursor stays stable.
     */
    private int domInfoSortCompare(DomParam domParam, GcDomInfo before, GcDomInfo after) {
        Long compareValueBefore = before.getRetainedHeap();
        Long compareValueAfter = after.getRetainedHeap();
        if (SHALLOW_HEAP.equals(domParam.getSortBy())) {
            compareValueBefore = before.getShallowHeap();
            compareValueAfter = after.getShallowHeap();
        }
        int compareResult = compareValueAfter.compareTo(compareValueBefore);
        if (ASC.equals(domParam.getSort())) {
            compareResult = compareValueBefore.compareTo(compareValueAfter);
        }
        if (compareResult == 0) {
            compareResult = before.getId().compareTo(after.getId());
        }
        return compareResult;
    }

    private void checkDominateExpand(List<GcDomInfo> resultMembers,
        One2ManyReader domReader) throws IOException {
        IntList domIds = new IntList();
        for (GcDomInfo resultMember : resultMembers) {
            domIds.add(resultMember.getId());
        }
        // One lookup for all rows. Each row's expand flag comes from whether its id has children
        // in the dominator index.
        Map<Integer, Boolean> exist = domReader.checkExist(domIds);
        resultMembers.forEach(item -> item.setExpand(exist.get(item.getId())));
    }

    private Map<Integer, LongList> findDominateSubRecords(int[] nodeIndexArray,
        String dirPath, DomParam domParam) throws IOException {
        // Sorts the children by index in place before reading, so the three random-access readers
        // move forward through their files.
        Arrays.sort(nodeIndexArray);
        List<IOClose> closeList = new ArrayList<>();
        try {
            Index2IntRandomIOUtils classIndexIOUtils = new Index2IntRandomIOUtils(dirPath,
                "instClass.index", -1, false);
            Index2IntRandomIOUtils shallowIOUtils = new Index2IntRandomIOUtils(dirPath,
                "instShallow.index", -1, false);
            Index2LongRandomIOUtils retainedIOUtils = new Index2LongRandomIOUtils(dirPath,
                "instRetained.index", -1, false);
            closeList.add(classIndexIOUtils);
            closeList.add(shallowIOUtils);
            closeList.add(retainedIOUtils);
            int sortSeq = RETAINED_SEQ;
            int currentLastId = -1;
            long currentSortLastValue = -1;
            if (Objects.nonNull(domParam.getCurrentLastObj())) {
                currentLastId = domParam.getCurrentLastObj().getId();
                currentSortLastValue = domParam.getCurrentLastObj().getRetainedHeap();
            }
            // Only shallowHeap changes the sort slot. Any other sortBy keeps retained heap, and
            // the cursor value is taken from the matching column of the previous row.
            if (domParam.getSortBy().equals(SHALLOW_HEAP)) {
                sortSeq = SHALLOW_SEQ;
                if (Objects.nonNull(domParam.getCurrentLastObj())) {
                    currentSortLastValue = domParam.getCurrentLastObj().getShallowHeap();
                }
            }
            boolean isAsc = false;
            int maxSize = domParam.getCurrentTotal() + domParam.getSize();
            int countSize = nodeIndexArray.length;
            maxSize = Math.min(maxSize, countSize);
            if (ASC.equals(domParam.getSort())) {
                isAsc = true;
            }
            // With currentTotal 20, size 20 and 25 children, maxSize is min(40, 25) = 25 and
            // subLength is 5.
            int subLength = maxSize - domParam.getCurrentTotal();
            TopSortHelper topSortHelper = new TopSortHelper.Builder().index(sortSeq)
                .initSortAndLength(maxSize, subLength, currentSortLastValue).isAsc(isAsc)
                .sortIdBefore(currentLastId).build();
            for (int subNodeIndex : nodeIndexArray) {
                topSortHelper.put(subNodeIndex, readInstInfo(subNodeIndex, classIndexIOUtils,
                    shallowIOUtils, retainedIOUtils));
            }
            return topSortHelper.getResult();
        } finally {
            // All three readers are closed here even when reading fails. Readers created before a
            // failing constructor are already in the list.
            IOCloseUtil.closeReader(closeList);
        }
    }

    private LongList readInstInfo(int instIndex,
        Index2IntRandomIOUtils classIndexIOUtils, Index2IntRandomIOUtils shallowIOUtils,
        Index2LongRandomIOUtils retainedIOUtils) throws IOException {
        // The add order fixes the slots: shallow at 0, retained at 1, class index at 2, matching
        // the SEQ constants.
        LongList result = new LongList(4);
        result.add(shallowIOUtils.readValue(instIndex));
        result.add(retainedIOUtils.readValue(instIndex));
        result.add(classIndexIOUtils.readValue(instIndex));
        return result;
    }

    /**
     * Only rows found in the root map get a tag. gcRoot becomes true just for the five listed root
     * kinds and false for any other kind.
     */
    private void fillGcRootInfo(HeapDumpInfo item, Int2ObjectMap<GcRootDump> rootDumpMap, StringBuilder name) {
        Optional.ofNullable(rootDumpMap.get(item.getId())).ifPresent(gcRootDump -> {
            boolean isRoot = appendGcRootTypeTag(gcRootDump.getType(), name);
            item.setGcRoot(isRoot);
        });
    }

    private boolean appendGcRootTypeTag(GcRootDump.GcRootEnum type, StringBuilder name) {
        switch (type) {
            case JNI_GLOBAL:
                name.append(JNI_GLOBAL_STR);
                return true;
            case THREAD:
                name.append(THREAD_STR);
                return true;
            case SYSTEM_CLASS:
                name.append(SYSTEM_CLASS_STR);
                return true;
            case UNKNOWN:
                name.append(UNKNOWN_STR);
                return true;
            case MONITOR:
                name.append(MONITOR_STR);
                return true;
            default:
                return false;
        }
    }

    /**
     * Slot 0 of the class index data holds the class map. A value of another type yields an empty
     * map rather than an error.
     */
    private Map<Integer, GcClassDump> getClassDumpMap(List<Object> classIndexList) {
        Object classDumpObj = classIndexList.get(0);
        Map<Integer, GcClassDump> gcClassDumpMap = Collections.emptyMap();
        if (classDumpObj instanceof Map) {
            gcClassDumpMap = (Map<Integer, GcClassDump>) classDumpObj;
        }
        return gcClassDumpMap;
    }

    /**
     * Slot 1 holds the total heap size. A non-Long value yields null, which
     * initDominateResourceCollection rejects.
     */
    private Long getAllHeapSize(List<Object> classIndexInfo) {
        Long allHeapSize = null;
        Object allHeapSizeObj = classIndexInfo.get(1);
        if (allHeapSizeObj instanceof Long) {
            allHeapSize = (Long) allHeapSizeObj;
        }
        return allHeapSize;
    }

    /**
     * Slot 2 holds the dump read parameters, such as id size and instance count. A non-Map value
     * yields an empty map.
     */
    private Map<String, Integer> getHeapDumpReadParam(List<Object> classIndexInfo) {
        Map<String, Integer> result = Collections.emptyMap();
        Object readParamObj = classIndexInfo.get(2);
        if (readParamObj instanceof Map) {
            result = (Map<String, Integer>) readParamObj;
        }
        return result;
    }

    private String getDirPathById(String id, boolean hasPermission) {
        return getHeapRecording(id, hasPermission).getPath();
    }

    /**
     * With hasPermission set, any recording may be opened. Otherwise the caller must be its creator.
     */
    private HeapRecording getHeapRecording(String id, boolean hasPermission) {
        Optional<HeapRecording> optional = heapRecordRepository.findById(id);
        if (optional.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.RECORDING, id);
        }
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        if (!hasPermission && !user.getId().equals(optional.get().getCreatedBy())) {
            throw new PermissionDenyException();
        }
        return optional.get();
    }

    /**
     * Unknown or missing sort keys fall back to retained heap. The id is the second key, so equal
     * sizes keep a fixed order.
     */
    private Comparator<GcInstance> getGcInstanceComparator(String orderBy, String order) {
        if (Objects.equals(orderBy, RETAINED_HEAP)) {
            return getComparator(GcInstance::getRetainedHeap, GcInstance::getId, order);
        } else if (Objects.equals(orderBy, CLASS_NAME)) {
            return getComparator(GcInstance::getClassName, GcInstance::getId, order);
        } else if (Objects.equals(orderBy, SHALLOW_HEAP)) {
            return getComparator(GcInstance::getShallowHeap, GcInstance::getId, order);
        } else {
            return getComparator(GcInstance::getRetainedHeap, GcInstance::getId, order);
        }
    }

    /**
     * Every key except className uses the class name as a tiebreak. The default sorts by the
     * change in instance count.
     */
    private Comparator<HistogramComparison> getHistogramComparison(String orderBy, String order) {
        switch (orderBy) {
            case PREV_NUM_OF_INSTANCE:
                return getComparator(HistogramComparison::getPrevNumOfInstance, HistogramComparison::getClassName,
                    order);
            case PREV_RETAINED_HEAP:
                return getComparator(HistogramComparison::getPrevRetainedHeap, HistogramComparison::getClassName,
                    order);
            case CURRENT_NUM_OF_INSTANCE:
                return getComparator(HistogramComparison::getCurrentNumOfInstance,
                    HistogramComparison::getClassName, order);
            case CURRENT_RETAINED_HEAP:
                return getComparator(HistogramComparison::getCurrentRetainedHeap, HistogramComparison::getClassName,
                    order);
            case CLASS_NAME:
                return getComparator(HistogramComparison::getClassName, order);
            case RETAINED_HEAP:
                return getComparator(HistogramComparison::getChangeRetainedHeap, HistogramComparison::getClassName,
                    order);
            case NUM_OF_INSTANCE:
            default:
                return getComparator(HistogramComparison::getChangeInstanceNum, HistogramComparison::getClassName,
                    order);
        }
    }

    /**
     * Without a recognised key the histogram is sorted by instance count, descending, with no
     * tiebreak and regardless of order.
     */
    private Comparator<GcHistogram> getGcHistogramComparator(String orderBy, String order) {
        if (Objects.equals(orderBy, NUM_OF_INSTANCE)) {
            return getComparator(GcHistogram::getNumOfInstance, GcHistogram::getClassName, order);
        } else if (Objects.equals(orderBy, SHALLOW_HEAP)) {
            return getComparator(GcHistogram::getShallowHeap, GcHistogram::getClassName, order);
        } else if (Objects.equals(orderBy, RETAINED_HEAP)) {
            return getComparator(GcHistogram::getRetainedHeap, GcHistogram::getClassName, order);
        } else if (Objects.equals(orderBy, CLASS_NAME)) {
            return getComparator(GcHistogram::getClassName, order);
        } else {
            return Comparator.comparing(GcHistogram::getNumOfInstance).reversed();
        }
    }

    /**
     * Anything other than "asc", including null, sorts descending.
     */
    private <T, U extends Comparable<? super U>> Comparator<T> getComparator(Function<T, ? extends U> keyExtractor,
        String order) {
        if (Objects.equals(ASC, order)) {
            return Comparator.comparing(keyExtractor);
        } else {
            return Comparator.comparing(keyExtractor).reversed();
        }
    }

    /**
     * reversed() applies to both keys, so descending also reverses the tiebreak. With equal
     * retained heap, ids 3 and 7 come out as 7 then 3.
     */
    private <T, U extends Comparable<? super U>, U2 extends Comparable<? super U2>> Comparator<T> getComparator(
        Function<T, ? extends U> keyExtractor, Function<T, ? extends U2> key2Extractor, String order) {
        if (Objects.equals(ASC, order)) {
            return Comparator.comparing(keyExtractor).thenComparing(key2Extractor);
        } else {
            return Comparator.comparing(keyExtractor).thenComparing(key2Extractor).reversed();
        }
    }

    private List<GcInstance> findInstanceList(HeapRecording heapRecording, int[] instArr,
        String className, Map<Integer, GcClassDump> gcClassDumpMap,
        Map<String, Integer> heapDumpReadParam) throws IOException {
        String dirPath = heapRecording.getPath();
        // The keys of this map, not instArr itself, decide which rows exist, so duplicate indexes
        // in instArr give one row.
        Int2ObjectMap<long[]> instInfoMap = getInstBaseInfo(instArr, dirPath);
        Map<Integer, String> strIndex2Val = InstResolveUtil.readStrVal(heapRecording.getPath(),
            heapRecording.getId(), gcClassDumpMap, heapDumpReadParam, instInfoMap);
        List<GcInstance> instanceList = new ArrayList<>(instInfoMap.size());
        // Slot 3 becomes the hex address and slots 0 and 1 the sizes. A missing string value is
        // stored as an empty string, so chooseDisplay never appends "null".
        instInfoMap.forEach((key, value) -> {
            GcInstance build = GcInstance.builder()
                .id(key)
                .className(className)
                .strVal(Objects.nonNull(strIndex2Val.get(key)) ? strIndex2Val.get(key) : "")
                .address("0x" + Long.toHexString(value[3]))
                .retainedHeap(value[1])
                .shallowHeap(value[0])
                .build();
            instanceList.add(build);
        });
        return instanceList;
    }

    private ResourceCollection<GcInstance> buildPageByInstance(
        PageParam pageParam, List<GcInstance> instanceList, String className,
        Map<Integer, GcClassDump> gcClassDumpMap, Int2ObjectMap<GcRootDump> rootDumpMap) {
        // Sorting and paging run over all instances. Display text is built only for the rows on
        // the page.
        List<GcInstance> gcInstanceList = instanceList.stream()
            .sorted(getGcInstanceComparator(pageParam.getSortBy(), pageParam.getSort()))
            .skip(PageHelper.getInstance().getStart(pageParam.getPage(), pageParam.getSize()))
            .limit(pageParam.getSize())
            .peek(item -> item.setDisplay(chooseDisplay(className, item, gcClassDumpMap, rootDumpMap))).collect(
                Collectors.toList());
        return ResourceCollection.<GcInstance>builder()
            .totalPages(PageHelper.getInstance().getTotalPage(instanceList.size(), pageParam.getSize()))
            .totalElements((long) instanceList.size()).page(pageParam.getPage()).size(pageParam.getSize())
            .members(gcInstanceList).build();
    }

    /**
     * For java.lang.Class rows the text names the class the object represents, for example "class
     * java.util.List @ 0x1f". Other rows show the class name, address and string value, then any
     * root suffix.
     */
    private String chooseDisplay(String className, GcInstance gcInstance,
        Map<Integer, GcClassDump> gcClassDumpMap, Int2ObjectMap<GcRootDump> rootDumpMap) {
        StringBuilder sb = new StringBuilder();
        if (JAVA_LANG_CLASS.equals(className)) {
            sb.append(CLASS_STR);
            sb.append(ClassNameHelper.getInstance().transferClassName(
                Optional.ofNullable(gcClassDumpMap.get(gcInstance.getId())).map(GcClassDump::getName)
                    .orElse("")));
            sb.append(" @ ");
            sb.append(gcInstance.getAddress());
            Optional.ofNullable(rootDumpMap.get(gcInstance.getId()))
                .ifPresent(item -> appendGcRootTypeTag(item.getType(), sb));
        } else {
            sb.append(className);
            sb.append(" @ ");
            sb.append(gcInstance.getAddress());
            sb.append(" ");
            sb.append(gcInstance.getStrVal());
            Optional.ofNullable(rootDumpMap.get(gcInstance.getId()))
                .ifPresent(item -> appendGcRootTypeTag(item.getType(), sb));
        }
        return sb.toString();
    }

    private List<GcHistogram> findAllGcHistogramByHeapId(String recordingId, boolean hasPermission)
        throws IOException, ClassNotFoundException {
        String dirPath = getDirPathById(recordingId, hasPermission);
        checkPathValid(dirPath);
        Long2ObjectMap<LongList> histogram = getHistogram(dirPath);
        // A missing or empty histogram yields an empty list before the class index is read.
        if (histogram == null || histogram.isEmpty()) {
            return Collections.emptyList();
        }
        Map<Integer, GcClassDump> gcClassDumpMap = getClassDumpMap(IndexFileUtil.readGcClassDumpMap(dirPath));
        List<GcHistogram> gcHistogramList = new ArrayList<>(histogram.size());
        histogram.forEach((key, value) -> {
            // Histogram entries whose class id has no class dump are skipped and do not appear in
            // any histogram view.
            if (!gcClassDumpMap.containsKey((int) key)) {
                return;
            }
            GcHistogram build = GcHistogram.builder()
                .classId(key)
                .className(gcClassDumpMap.get((int) key).getName())
                .numOfInstance(value.get(0))
                .shallowHeap(value.get(1))
                .retainedHeap(value.get(2))
                .build();
            gcHistogramList.add(build);
        });
        return gcHistogramList;
    }

    private void filledCurrentHistogram(Map<String, HistogramComparison> comparisonMap,
        List<GcHistogram> histograms) {
        for (GcHistogram histogram : histograms) {
            HistogramComparison comparison = comparisonMap.get(histogram.getClassName());
            // A second class with the same name is added to the existing row only when that row's
            // count is above zero. If the first class had 0 instances, the row is replaced by the
            // later class.
            if (comparison != null && comparison.getCurrentNumOfInstance() > 0) {
                comparison.setCurrentNumOfInstance(histogram.getNumOfInstance()
                    + comparison.getCurrentNumOfInstance());
                comparison.setCurrentRetainedHeap(
                    histogram.getRetainedHeap() + comparison.getCurrentRetainedHeap());
            } else {
                HistogramComparison build = HistogramComparison.builder()
                    .currentClassId(histogram.getClassId())
                    .currentNumOfInstance(histogram.getNumOfInstance())
                    .className(histogram.getClassName())
                    .currentRetainedHeap(histogram.getRetainedHeap())
                    .build();
                comparisonMap.put(histogram.getClassName(), build);
            }
        }
    }

    private void filledPrevHistogram(Map<String, HistogramComparison> comparisonMap, List<GcHistogram> histograms) {
        for (GcHistogram histogram : histograms) {
            // Prev values are added to the row of the same name. If that name occurs more than
            // once in prev, the counts add up and prevClassId keeps the last one seen.
            comparisonMap.compute(histogram.getClassName(), (key, comparison) -> {
                if (comparison == null) {
                    return HistogramComparison.builder()
                        .className(histogram.getClassName())
                        .prevClassId(histogram.getClassId())
                        .prevNumOfInstance(histogram.getNumOfInstance())
                        .prevRetainedHeap(histogram.getRetainedHeap())
                        .build();
                }
                comparison.setPrevClassId(histogram.getClassId());
                comparison.setPrevNumOfInstance(histogram.getNumOfInstance()
                    + comparison.getPrevNumOfInstance());
                comparison.setPrevRetainedHeap(histogram.getRetainedHeap()
                    + comparison.getPrevRetainedHeap());
                return comparison;
            });
        }
    }

    /**
     * Sets the change columns on every row and returns the largest absolute change in instance
     * count across all rows.
     */
    private long calcChangeInfo(Collection<HistogramComparison> values) {
        long maxNumOfInstance = 0;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setRoundingMode(RoundingMode.HALF_UP);
        nf.setMaximumFractionDigits(2);

        for (HistogramComparison comparison : values) {
            // Example: prev 200, current 250 gives a change of 50 and a percentage string of
            // "+25". Prev 200, current 150 gives -50 and "-25", the sign coming from the
            // formatter.
            long changeInstanceNum = comparison.getCurrentNumOfInstance()
                - comparison.getPrevNumOfInstance();
            maxNumOfInstance = Math.max(maxNumOfInstance, Math.abs(changeInstanceNum));
            comparison.setChangeInstanceNum(changeInstanceNum);
            comparison.setChangeRetainedHeap(
                comparison.getCurrentRetainedHeap() - comparison.getPrevRetainedHeap());
            // With a prev count of zero, a growth gives "+Inf" and no change gives "0". The
            // percentage string carries no percent sign and follows the default locale's number
            // format.
            if (comparison.getPrevNumOfInstance() != 0) {
                String format = nf.format(((double) comparison.getChangeInstanceNum()
                    / comparison.getPrevNumOfInstance()) * 100);
                comparison.setChangeInstancePercentage(
                    (comparison.getChangeInstanceNum() > 0 ? "+" : "") + format);
            } else {
                comparison.setChangeInstancePercentage(
                    (comparison.getChangeInstanceNum() > 0 ? "+Inf" : "0"));
            }
        }
        return maxNumOfInstance;
    }

    /**
     * Resolves both paths with getCanonicalPath and rejects any path that does not start with the
     * configured dataDir followed by "heapdump". A failure to resolve is rejected the same way,
     * with the parse error code.
     */
    private void checkPathValid(String path) {
        String prefix = properties.getRecording().getDataDir() + "heapdump";
        try {
            if (!new File(path).getCanonicalPath().startsWith(new File(prefix).getCanonicalPath())) {
                log.error("path invalid, path: {}", path);
                throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.JVM_HEAP_PARSE_ERROR);
            }
        } catch (IOException e) {
            log.error("path invalid, path: {}", path, e);
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.JVM_HEAP_PARSE_ERROR);
        }
    }
}
