/*
 * Regularly removes all data left behind by disabled users. On a cron schedule it loads every user
 * whose enabled flag is false. For each one, it asks the recording, heap dump, GC log and thread
 * dump services to clean up by the user's origin id. It then deletes that user's JVM, guardian and
 * recording rows, and finally removes the user record itself. The origin id keys all data cleanup,
 * while the primary id is used only for the final delete.
 */
package com.huawei.r2d2.be.server.auth;

import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.JvmRecording;
import com.huawei.r2d2.be.server.entity.ThorUser;
import com.huawei.r2d2.be.server.repository.GuardianRepository;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.repository.RecordRepository;
import com.huawei.r2d2.be.server.repository.UserRepository;
import com.huawei.r2d2.be.server.service.GcLogManageService;
import com.huawei.r2d2.be.server.service.HeapDumpManagementService;
import com.huawei.r2d2.be.server.service.RecordingManagementService;
import com.huawei.r2d2.be.server.service.ThreadDumpManageService;

import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Data
@Component
@Slf4j
public class DeleteUserClearTask {
    private boolean isCheckOnStartEnabled;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private GuardianRepository guardianRepository;
    @Autowired
    private JvmRepository jvmRepository;
    @Autowired
    private RecordRepository recordRepository;
    @Autowired
    private HeapDumpManagementService heapDumpManagementService;
    @Autowired
    private GcLogManageService gcLogManageService;
    @Autowired
    private ThreadDumpManageService threadDumpManageService;
    @Autowired
    private RecordingManagementService recordingManagementService;

    /**
     * The schedule is read from the thor.user.checking.cron property.
     */
    @Scheduled(cron = "${thor.user.checking.cron}")
    public void deleteUserData() {
        log.info("Start to clean up the data of deleted users.");
        // Users stay in this list until their row is deleted, so a user whose cleanup fails is
        // picked up again on the next run.
        List<ThorUser> thorUsers = userRepository.findAllByIsEnabledIsFalse();
        if (!thorUsers.isEmpty()) {
            thorUsers.stream().forEach(user -> {
                clearUserData(user);
            });
        }
    }

    /**
     * The steps run in order. An exception from any of them escapes the forEach, which skips this
     * user's remaining steps, the user delete, and any later users in this run.
     */
    private void clearUserData(ThorUser user) {
        String userOriginId = user.getOriginId();
        // clean up recordings.
        recordingManagementService.cleanUpRecording(userOriginId);
        // clean up heap dump hprofs.
        heapDumpManagementService.cleanUpRecording(userOriginId);
        // clean up gc log.
        gcLogManageService.cleanUpRecording(userOriginId);
        // clean up thread dump.
        threadDumpManageService.cleanUpRecording(userOriginId);

        // clear user jvms
        cleanUpJvm(userOriginId);

        // clear user guardians
        cleanUpGuardian(userOriginId);

        // clear user records
        cleanUpRecord(userOriginId);

        // Deletes the user row only if it still exists at this point.
        if (userRepository.existsById(user.getId())) {
            userRepository.deleteById(user.getId());
        }
        log.info("clear user data success!");
    }

    private void cleanUpJvm(String deletedUserId) {
        // JVMs are matched by occupiedBy, guardians by ownerId and recordings by createdBy, each
        // against the origin id.
        List<Jvm> jvmList = jvmRepository.findByOccupiedBy(deletedUserId);
        if (jvmList.isEmpty()) {
            return;
        }

        // Rows are deleted one at a time through the repository.
        for (Jvm jvm : jvmList) {
            jvmRepository.delete(jvm);
        }
    }

    private void cleanUpGuardian(String deletedUserId) {
        List<Daemon> guardianList = guardianRepository.findByOwnerId(deletedUserId);
        if (guardianList.isEmpty()) {
            return;
        }

        for (Daemon guardian : guardianList) {
            guardianRepository.delete(guardian);
        }
    }

    private void cleanUpRecord(String deletedUserId) {
        List<JvmRecording> recordList = recordRepository.findByCreatedBy(deletedUserId);

        if (recordList.isEmpty()) {
            return;
        }

        for (JvmRecording record : recordList) {
            recordRepository.delete(record);
        }
    }
}
