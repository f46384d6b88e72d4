package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.dto.PageParam;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.Result;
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
import com.huawei.r2d2.be.server.dto.hprof.HeapRecordingDto;
import com.huawei.r2d2.be.server.dto.hprof.HistogramComparisonPage;
import com.huawei.r2d2.be.server.dto.hprof.HistogramRequestParam;
import com.huawei.r2d2.be.server.entity.HeapRecording;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Heap dump analysis over recordings that are identified by guardian, JVM and recording ids. The
 * isBinary flag is passed through unchanged. Parameter order is not the same across methods.
 * findDominate and findHistogram take (guardianId, jvmId, recordingId). findShortest2Root takes
 * (guardianId, recordingId, jvmId). saveHeapSnapshot and deleteHeapSnapshot take (guardianId,
 * jvmId, recordingId), whatever order their javadoc lists. All three ids are strings, so a swapped
 * argument still compiles. The instance lookups (by class name or class id) and findPath2Root take
 * only guardianId with no JVM or recording id. Methods that take ThorUserDetails (findByRecordId,
 * deleteHeapRecord, downloadRecording) receive the caller so they can check who owns the record.
 */
public interface HeapDumpService {
    /**
     * Method for find dominator info
     *
     * @param guardianId  guardianId
     * @param jvmId       jvmId
     * @param recordingId recordingId
     * @param domParam    domParam
     * @param isBinary    isBinary
     * @return resource collection
     */
    ResourceCollection<GcDomInfo> findDominate(String guardianId, String jvmId, String recordingId, DomParam domParam,
        boolean isBinary);

    /**
     * Method for find histogram
     *
     * @param guardianId  guardianId
     * @param jvmId       jvmId
     * @param recordingId recordingId
     * @param param       param
     * @param isBinary    isBinary
     * @return resource collection
     */
    ResourceCollection<GcHistogram> findHistogram(String guardianId, String jvmId, String recordingId,
        HistogramRequestParam param, boolean isBinary);

    /**
     * Method for save heap snapshot
     *
     * @param guardianId guardianId
     * @param recordingId recordingId
     * @param jvmId      jvmId use when display instance info
     * @return isSuccess
     */
    Result<Void> saveHeapSnapshot(String guardianId, String jvmId, String recordingId);

    /**
     * Method for save heap recording
     *
     * @param guardianId       guardianId
     * @param recordingId      recordingId
     * @param jvmId            jvmId use when display instance info
     * @param heapRecordingDto heapRecordingDto
     * @return current recording info
     */
    Result<HeapRecording> saveHeapRecording(String guardianId, String jvmId, String recordingId,
        HeapRecordingDto heapRecordingDto);

    /**
     * Method for delete heap snapshot file
     *
     * @param guardianId guardianId
     * @param recordingId recordingId
     * @param jvmId      jvmId use when display instance info
     * @return is success
     */
    Result<Void> deleteHeapSnapshot(String guardianId, String jvmId, String recordingId);

    /**
     * Method for find instance details
     *
     * @param guardianId  guardianId
     * @param className   className
     * @param param       param
     * @param isBinary    isBinary
     * @return resource collection
     */
    ResourceCollection<GcInstance> findInstInfoByClassName(String guardianId, String className, PageParam param,
        boolean isBinary);

    /**
     * Method for find instances by class id
     *
     * @param guardianId  guardianId
     * @param classId     classId
     * @param pageParam   pageParam
     * @param isBinary    isBinary
     * @return instance info collection
     */
    ResourceCollection<GcInstance> findInstInfoByClassId(String guardianId, Integer classId, PageParam pageParam,
        boolean isBinary);

    /**
     * Method for find histogram comparison
     *
     * @param guardianId guardianId
     * @param jvmId      jvmId
     * @param param params
     * @param isBinary   isBinary
     * @return histogram comparison page
     */
    HistogramComparisonPage comparingHistogram(String guardianId, String jvmId, HistogramRequestParam param,
        boolean isBinary);

    /**
     * find shortest root
     *
     * @param guardianId  guardianId
     * @param jvmId       jvmId
     * @param recordingId recordingId
     * @param param       param
     * @param isBinary    isBinary
     * @return shortest path
     */
    Shortest2RootCollection<GcShortest2GcRootInfo> findShortest2Root(String guardianId, String recordingId, String jvmId,
        GcShortest2GcRootParam param, boolean isBinary);

    /**
     * Method for find path to root
     *
     * @param guardianId      guardianId
     * @param gcPath2RootParam gcPath2RootParam
     * @return path info
     */
    Result<List<GcPath2RootInfo>> findPath2Root(String guardianId, GcPath2RootParam gcPath2RootParam);

    /**
     * Method for counting heaps
     *
     * @param userId userId
     * @return count
     */
    int countHeapFileByUser(String userId);

    /**
     * Upload local heap file to webapp server
     *
     * @param file heap file
     * @return heap record
     */
    HeapRecording uploadRecording(MultipartFile file);

    /**
     * Get user heap list
     * 
     * @param userId user id
     * @return record list
     */
    List<HeapRecording> findByUserId(String userId);

    /**
     * Get user and ip heap list
     * 
     * @param userId user id
     * @param ip upload client ip
     * @return heap record list
     */
    List<HeapRecording> findByUserIdAndIp(String userId, String ip);

    /**
     * Get all record
     * 
     * @return record list
     */
    List<HeapRecording> findAllRecords();

    /**
     * Get HeapRecording
     * 
     * @param recordingId recording id
     * @param user        user details
     * @return HeapRecording
     */
    HeapRecording findByRecordId(String recordingId, ThorUserDetails user);

    /**
     * Delete HeapRecording
     *
     * @param recordingId id
     * @param user        user details
     * @param isSnapshot  isSnapshot
     * @return result
     */
    Result<Void> deleteHeapRecord(String recordingId, ThorUserDetails user, boolean isSnapshot);

    /**
     * Download the heapRecording with specific id
     *
     * @param user        user
     * @param recordingId heapRecordId
     * @param response    HttpServletResponse
     */
    void downloadRecording(ThorUserDetails user, String recordingId, HttpServletResponse response);
}
