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
 * Heap dump analysis over recordings that are identified by guardian, JVM and heap ids. The
 * hasPermission flag is the caller's resource permission for heap recordings. findDominate,
 * findHistogram and findShortest2Root take (guardianId, jvmId, heapId). saveHeapSnapshot and
 * saveHeapRecording take (guardianId, jvmId, heapId), and deleteHeapSnapshot takes (guardianId,
 * jvmId, heapIds) with comma-separated heap ids. All three ids are strings, so a swapped argument
 * still compiles. The instance lookups (by class name or class id) and findPath2Root take only
 * heapId with no guardian or JVM id. Methods that take ThorUserDetails (findByRecordId,
 * deleteHeapRecord, downloadRecording) receive the caller so they can check who owns the record.
 */
public interface HeapDumpService {
    /**
     * Method for find dominator info
     *
     * @param guardianId    guardianId
     * @param jvmId         jvmId
     * @param heapId        heapId
     * @param domParam      domParam
     * @param hasPermission hasPermission
     * @return resource collection
     */
    ResourceCollection<GcDomInfo> findDominate(String guardianId, String jvmId, String heapId, DomParam domParam,
        boolean hasPermission);

    /**
     * Method for find histogram
     *
     * @param guardianId    guardianId
     * @param jvmId         jvmId
     * @param heapId        heapId
     * @param pageParam     pageParam
     * @param hasPermission hasPermission
     * @return resource collection
     */
    ResourceCollection<GcHistogram> findHistogram(String guardianId, String jvmId, String heapId,
        HistogramRequestParam pageParam, boolean hasPermission);

    /**
     * Method for save heap snapshot
     *
     * @param guardianId guardianId
     * @param jvmId      jvmId use when display instance info
     * @param heapId     heapId
     * @return isSuccess
     */
    Result<Void> saveHeapSnapshot(String guardianId, String jvmId, String heapId);

    /**
     * Method for save heap recording
     *
     * @param guardianId       guardianId
     * @param jvmId            jvmId use when display instance info
     * @param heapId           heapId
     * @param dto              heapRecordingDto
     * @return current recording info
     */
    Result<HeapRecording> saveHeapRecording(String guardianId, String jvmId, String heapId,
        HeapRecordingDto dto);

    /**
     * Method for delete heap snapshot file
     *
     * @param guardianId guardianId
     * @param jvmId      jvmId use when display instance info
     * @param heapIds    comma-separated heapIds
     * @return is success
     */
    Result<Void> deleteHeapSnapshot(String guardianId, String jvmId, String heapIds);

    /**
     * Method for find instance details
     *
     * @param heapId        heapId
     * @param className     className
     * @param pageParam     pageParam
     * @param hasPermission hasPermission
     * @return resource collection
     */
    ResourceCollection<GcInstance> findInstInfoByClassName(String heapId, String className, PageParam pageParam,
        boolean hasPermission);

    /**
     * Method for find instances by class id
     *
     * @param heapId        heapId
     * @param classId       classId
     * @param pageParam     pageParam
     * @param hasPermission hasPermission
     * @return instance info collection
     */
    ResourceCollection<GcInstance> findInstInfoByClassId(String heapId, Integer classId, PageParam pageParam,
        boolean hasPermission);

    /**
     * Method for find histogram comparison
     *
     * @param currentHeapId current heapId
     * @param prevHeapId    previous heapId
     * @param pageParam     params
     * @param hasPermission hasPermission
     * @return histogram comparison page
     */
    HistogramComparisonPage comparingHistogram(String currentHeapId, String prevHeapId,
        HistogramRequestParam pageParam, boolean hasPermission);

    /**
     * find shortest root
     *
     * @param guardianId      guardianId
     * @param jvmId           jvmId
     * @param heapId          heapId
     * @param gcS2GCRootParam param
     * @param hasPermission   hasPermission
     * @return shortest path
     */
    Shortest2RootCollection<GcShortest2GcRootInfo> findShortest2Root(String guardianId, String jvmId, String heapId,
        GcShortest2GcRootParam gcS2GCRootParam, boolean hasPermission);

    /**
     * Method for find path to root
     *
     * @param heapId           heapId
     * @param gcPath2RootParam gcPath2RootParam
     * @return path info
     */
    Result<List<GcPath2RootInfo>> findPath2Root(String heapId, GcPath2RootParam gcPath2RootParam);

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
     * @param multipartFile heap file
     * @return heap record
     */
    HeapRecording uploadRecording(MultipartFile multipartFile);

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
     * @param heapId      recording id
     * @param user        user details
     * @return HeapRecording
     */
    HeapRecording findByRecordId(String heapId, ThorUserDetails user);

    /**
     * Delete HeapRecording
     *
     * @param heapId        id
     * @param user          user details
     * @param hasPermission hasPermission
     * @return result
     */
    Result<Void> deleteHeapRecord(String heapId, ThorUserDetails user, boolean hasPermission);

    /**
     * Download the heapRecording with specific id
     *
     * @param user        user
     * @param heapId      heapRecordId
     * @param response    HttpServletResponse
     */
    void downloadRecording(ThorUserDetails user, String heapId, HttpServletResponse response);
}
