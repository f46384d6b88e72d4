/*
 * Serves on-demand thread dumps and class histograms for a JVM, both fetched through the guardian
 * agent named by guardianId. Each method loads the Jvm record, resolves the guardian's physical id
 * and escapes it for that JVM, then asks the guardian service for the data and blocks on the
 * returned Future. The thread-dump path also stores the raw dump, registers a callback that
 * forwards suggestions over the messaging template to the requesting user, and starts a
 * ThreadDumpReaderTask on the stored file. The class-histogram path keeps nothing and returns the
 * guardian's result directly.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.jfr.dto.RawThreadDump;
import com.huawei.r2d2.be.profiling.suggest.SuggestService;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.thread.ThreadDumpReaderTask;
import com.huawei.thor.guardian.cmd.ClassHistogram;

import java.io.File;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProfileManagementServiceImpl implements ProfileManagementService {
    @Autowired
    private GuardianService guardianSocketService;
    @Autowired
    private JvmRepository jvmRepository;
    @Autowired
    private GuardianManagementService guardianManagementService;
    @Autowired
    private ThreadDumpManageService threadDumpManageService;
    @Autowired
    private ThorServerProperties properties;
    @Autowired
    private SuggestService suggestService;
    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    /**
     * Throws ResourceNotFoundException for an unknown jvmId. Stores the raw dump, starts parsing
     * it, and returns without waiting for the suggestions to be pushed.
     */
    @Override
    public RawThreadDump cmdDump(String guardianId, String jvmId) {
        Optional<Jvm> optionalJvm = jvmRepository.findById(jvmId);
        if (optionalJvm.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.JVM, jvmId);
        }
        Jvm jvm = optionalJvm.get();
        String physicalId = guardianManagementService.getPhysicalIdByGuardianId(guardianId);
        String escapedPhysicalId = guardianManagementService.escapePhysicalId(physicalId, jvm);
        // Only the part of the lvmid before the first "!" is sent, so "1234!x" becomes "1234"; an
        // lvmid with no "!" is sent whole.
        Future<String> dump = guardianSocketService.dumpThread(escapedPhysicalId, jvm.getLvmid().split("!")[0]);
        String rawData;
        try {
            // Blocks with no timeout until the guardian answers; interruption and execution
            // failures both become a BAD_REQUEST ThorException carrying the cause's message.
            rawData = dump.get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("failed to dump thread by restApi. stack trace : ", e);
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.BAD_REQUEST, e.getMessage());
        }
        // The start time is the wall-clock millisecond after the dump arrived, and it is reused
        // below as the task name and as the dump's file name.
        RawThreadDump rawThreadDump = new RawThreadDump(Instant.now().toEpochMilli(), jvmId, rawData);
        String threadDirPath = threadDumpManageService.addThreadDump(rawThreadDump);
        String startTime = String.valueOf(rawThreadDump.getStartTime());
        String suggestTopic = "/queue/profile/jvms/" + jvmId + "/suggestions";
        // The username is read once here so the callback below uses a fixed value rather than
        // reading the security context when a suggestion arrives.
        String username = SecurityContextHolderWrapper.getPrincipal().getUsername();
        // Suggestions for this JVM are pushed to the requesting user's per-JVM suggestion queue.
        // Registered before parsing, which runs on this thread and queues its suggestions.
        suggestService.addCallBack(jvm.getId(), (SuggestionDetail payload) -> {
            log.info("got a suggestion: {}, suggestion{}", payload.getTitle(), payload.getSuggestion());
            messagingTemplate.convertAndSendToUser(username, suggestTopic, payload);
        });
        // The task reads the file threadDirPath/startTime, for example dir/1000 when startTime is
        // 1000, and gets both the directory and the jvmId.
        ThreadDumpReaderTask task = new ThreadDumpReaderTask(startTime, properties,
            threadDirPath + File.separator + startTime, threadDirPath, jvmId);
        task.start();

        return rawThreadDump;
    }

    @Override
    public ClassHistogram classHistogram(String guardianId, String jvmId) {
        Optional<Jvm> optionalJvm = jvmRepository.findById(jvmId);
        if (optionalJvm.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.JVM, jvmId);
        }
        Jvm jvm = optionalJvm.get();
        String physicalId = guardianManagementService.getPhysicalIdByGuardianId(guardianId);
        String escapedPhysicalId = guardianManagementService.escapePhysicalId(physicalId, jvm);
        // Follows the same lookup and lvmid trimming as cmdDump.
        Future<ClassHistogram> dump = guardianSocketService.dumpClassHistogram(escapedPhysicalId, jvm.getLvmid()
            .split("!")[0]);
        try {
            return dump.get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("failed to histogram by restApi. stack trace : ", e);
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.BAD_REQUEST,
                e.getMessage());
        }
    }
}
