/*
 * On each context refresh, deletes leftover parser temp files, restricts access to the library and
 * Tomcat base directories, then rewrites stored data paths and re-queues unfinished parses. Paths
 * in heap, GC log and thread dump records are rebased onto the configured data directory before
 * any parse output is checked, so the existence checks look under the current location. Heap and
 * GC log records whose output file already exists are marked completed. The rest get parser tasks
 * on the shared thread pool. Guardians are refreshed last.
 */
package com.huawei.r2d2.be.server;

import com.huawei.r2d2.be.gc.code.GcLogParseState;
import com.huawei.r2d2.be.gc.parse.GcLogReaderTask;
import com.huawei.r2d2.be.hprof.entity.HeapState;
import com.huawei.r2d2.be.hprof.parse.HprofParserTask;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.SystemUtil;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.entity.GcLogRecording;
import com.huawei.r2d2.be.server.entity.HeapRecording;
import com.huawei.r2d2.be.server.entity.ThreadDumpRecording;
import com.huawei.r2d2.be.server.repository.GcLogRepository;
import com.huawei.r2d2.be.server.repository.HeapRecordRepository;
import com.huawei.r2d2.be.server.repository.ThreadRecordRepository;
import com.huawei.r2d2.be.server.service.GuardianManagementService;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.r2d2.be.server.util.Versions;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.tomcat.autoconfigure.TomcatServerProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class StartUpListener implements ApplicationListener<ContextRefreshedEvent> {
    @Autowired
    private GuardianManagementService guardianManagementService;
    @Autowired
    private ThorServerProperties properties;
    @Autowired
    private TomcatServerProperties tomcatServerProperties;
    @Autowired
    private HeapRecordRepository heapRecordRepository;
    @Autowired
    private GcLogRepository gcLogRepository;
    @Autowired
    private ThreadRecordRepository threadRecordRepository;

    /**
     * Spring publishes ContextRefreshedEvent on every refresh of a context, so all of these steps
     * run again each time one happens.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // 由jfr-parser产生的临时文件需要在系统中删除。
        RecordParserUtils.deleteJfrParserFileByStop();
        String libDir = properties.getRecording().getLibDir();
        // Skipped on Windows, and also when the library directory is null or empty.
        if (!SystemUtil.isWindows() && Strings.isNotEmpty(libDir)) {
            log.info("lib set read and write restrict");
            RestrictedFileUtils.restrictReadWriteFileAccess(libDir);
        }

        // Skipped when no Tomcat base directory is set, so getPath is never called on null.
        if (tomcatServerProperties != null && tomcatServerProperties.getBasedir() != null) {
            File basedir = tomcatServerProperties.getBasedir();

            log.info("tomcat temp set read and write restrict");

            RestrictedFileUtils.restrictReadWriteFileAccess(basedir.getPath());
        }

        // path update by if env info changes
        updatePath();
        // Must run after updatePath, because it reads the rewritten paths back from the
        // repositories to find parse output.
        reGenerateParserFile();
        guardianManagementService.refreshAllGuardians();
    }

    private void updatePath () {
        List<HeapRecording> all = heapRecordRepository.findAll();

        for (HeapRecording heapRecording : all) {
            // Each stored heap path is passed through replacePath with the current data directory
            // and written back onto the entity.
            String realPath = FileExtUtils.replacePath(heapRecording.getPath(), properties.getRecording().getDataDir());

            heapRecording.setPath(realPath);

        }

        // Persists all rewritten heap records in one call; with no records nothing is saved.
        heapRecordRepository.saveAll(all);

        // gc-log update path
        List<GcLogRecording> allGcLogRecordings = gcLogRepository.findAll();

        for (GcLogRecording gcLogRecording : allGcLogRecordings) {
            // Both the save path and the parse path are rebased, since reGenerateParserFile later
            // looks for GC output under the parse path.
            String realPath = FileExtUtils.replacePath(gcLogRecording.getSavePath(), properties.getRecording().getDataDir());
            String parsePath = FileExtUtils.replacePath(gcLogRecording.getParsePath(), properties.getRecording().getDataDir());

            gcLogRecording.setSavePath(realPath);
            gcLogRecording.setParsePath(parsePath);

        }

        gcLogRepository.saveAll(allGcLogRecordings);

        // 更新 Java 线程数据文件路径
        List<ThreadDumpRecording> allThreadRecording = threadRecordRepository.findAll();

        for (ThreadDumpRecording threadDumpRecording : allThreadRecording) {
            // Thread dump records carry only a save path, and they are not re-parsed further down.
            String realPath = FileExtUtils.replacePath(threadDumpRecording.getSavePath(), properties.getRecording().getDataDir());

            threadDumpRecording.setSavePath(realPath);
        }

        threadRecordRepository.saveAll(allThreadRecording);

    }

    private void reGenerateParserFile () {
        List<HeapRecording> all = heapRecordRepository.findAll();

        for (HeapRecording heapRecording : all) {
            String path = heapRecording.getPath();

            // Builds the output location from the record path, the platform separator and the heap
            // dump compose name; on Linux this gives "<path>/<compose>".
            boolean isExists = FileExtUtils.exists(
                    path
                            + File.separator
                            + Versions.HEAP_DUMP.getCompose());

            // Finding the output means an earlier parse finished, so the state is set to
            // completed, saved, and no task is queued for this record.
            if (isExists) {
                heapRecording.setState(HeapState.PARSE_COMPLETED);

                heapRecordRepository.save(heapRecording);

                continue;
            }

            HprofParserTask task = new HprofParserTask(heapRecording.getId(), path, heapRecordRepository);

            // putCache is called before the task is submitted, so it always happens before the
            // task can run.
            task.putCache();

            // Heap and GC log tasks are all sent through serializedExecute on the same singleton
            // pool.
            ThorThreadPoolUtils.getInstance().serializedExecute(task);
        }

        List<GcLogRecording> allGcLogRecordings = gcLogRepository.findAll();

        for (GcLogRecording gcLogRecording : allGcLogRecordings) {
            String path = gcLogRecording.getParsePath();

            boolean isExists = FileExtUtils.exists(
                    path
                            + File.separator
                            + Versions.GC_LOG.getCompose());

            if (isExists) {
                gcLogRecording.setState(GcLogParseState.PARSE_COMPLETED);

                gcLogRepository.save(gcLogRecording);

                continue;
            }

            // Unlike the heap task, this one gets the record id, the repository and the properties
            // but not the path, and no putCache call is made.
            GcLogReaderTask task = new GcLogReaderTask(
                    gcLogRecording.getId(),
                    gcLogRepository,
                    properties);

            ThorThreadPoolUtils.getInstance().serializedExecute(task);
        }


    }
}
