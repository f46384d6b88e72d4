/*
 * Reacts to successful recording and heap-dump commands by locating the produced file, copying it
 * out of the container and streaming it to the profiler server over a separate transfer
 * connection. For a recording start with a duration, or for a stop, dumpRecording schedules checks
 * through TimesUpTask. Each check runs RECORDING_CHECK for the named recording and starts the
 * transfer once the output says it can no longer be found. transferRecordStartFlag, keyed by sid,
 * is shared by these paths so that, on the normal path, one check per sid claims the transfer.
 * Failures send a FAILED RECORDING_DUMP response on the main wire channel.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.cmd.CmdParameter;
import com.huawei.thor.guardian.cmd.CmdType;
import com.huawei.thor.guardian.cmd.HotSpotExecutor;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerError;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.EnablerResponseCode;
import com.huawei.thor.guardian.message.VmCmd;
import com.huawei.thor.guardian.message.VmCmdResponse;
import com.huawei.thor.guardian.recording.RecordingTransfer;
import com.huawei.thor.profiler.ProfilerSocketInfo;
import com.huawei.thor.profiler.client.ProfilerSocketClient;
import com.huawei.thor.profiler.message.SessionResponse;
import com.huawei.thor.profiler.message.SessionType;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.wire.WireIo;
import com.huawei.thor.profiler.wire.WriteCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecordingUtil {

    /**
     * Connection details used by setupTransfer for each new transfer connection.
     */
    @NonNull
    private ProfilerSocketInfo socketInfo;

    /**
     * Main channel, used here only for failure responses; file contents go over separate
     * connections.
     */
    @NonNull
    private WireIo wireIo;

    /**
     * Per-sid state: false once a recording start is handled, true once a check has claimed it,
     * and removed after a failure or a successful transfer. It is a concurrent map because checks
     * and send completions run on other threads.
     */
    private final Map<String, Boolean> transferRecordStartFlag = new ConcurrentHashMap<>();

    public RecordingUtil(ProfilerSocketInfo socketInfo, WireIo wireIo) {
        this.socketInfo = socketInfo;
        this.wireIo = wireIo;
    }

    /**
     * Handles a successful RECORDING_START or RECORDING_STOP; other types do nothing. A start
     * without a duration option only registers the flag, so the dump waits for a later stop.
     */
    public void handlerRecordingCommandSuccess(String cid, String vid, VmCmd command) {
        CmdType type = CmdType.valueOf(command.getType().name());
        String durationOption = CmdParameter.parseOption(command.getOptions(), "duration");
        String sid = command.getRecordingStartAdditional().getSid();
        switch (type) {
            case RECORDING_START:
                transferRecordStartFlag.put(sid, false);
                if (!"".equals(durationOption)) {
                    // The last character of the duration option is cut off before parsing, e.g.
                    // "60s" gives 60, and the first check is then delayed by 60000 ms.
                    long duration = Long.parseLong(durationOption.substring(0, durationOption.length() - 1));
                    dumpRecording(cid, vid, command, duration);
                }
                break;
            case RECORDING_STOP:
                // A stop dumps at once, with zero delay before the first check.
                dumpRecording(cid, vid, command, 0L);
                break;
            default:
        }
    }

    /**
     * The options string is used both as the sid and as the file name. The file is pulled from the
     * container and its size is set on the response. After compression, the zip is sent under the
     * sid and file name that the compressor reports.
     */
    public void handlerHeapDumpCommandSuccess(String vid, VmCmd command, VmCmdResponse.Builder cmdResponse) {
        String sid = command.getOptions();
        String checkName = command.getOptions();
        ContainerUtil.receiveRelatedFileFromContainer(vid, checkName, ContainerUtil.OperateType.HEAP_DUMP);
        Long fileSize = RecordingTransfer.checkAndGetRecordingFileSize(command.getOptions());
        cmdResponse.setFileSize(fileSize);
        CompressUtil.compressFile(checkName, sid, (info, latch) -> {
            String zipSid = info.getZipSid();
            String zipFile = info.getZipFile();
            startTransferHeap(zipSid, zipFile);
        });
    }

    /**
     * Hands TimesUpTask a check callback, a delay of duration seconds, params of 5 checks, a 1000
     * ms interval and a limit of 5, and a fallback lambda that logs and reports a failure.
     */
    private void dumpRecording(String cid, String vid, VmCmd command, Long duration) {
        String checkName = CmdParameter.parseOption(command.getOptions(), "name");
        String options = "name=" + checkName;
        String sid = command.getRecordingStartAdditional().getSid();
        Map<String, Long> params = new HashMap<>(3);
        params.put("checks", 5L);
        params.put("interval", 1000L);
        params.put("limit", 5L);
        TimesUpTask.getInstance().checkAndRunAsync((checkTotal, limitTime) -> {
            log.info("dumpRecording sid:{} checkTotal :{} limitTime:{} start", sid, checkTotal, limitTime);
            CompletableFuture<Boolean> conditionStateCompletableFuture = new CompletableFuture<>();
            // Only a caller that gets true from tryStartTransferRecord runs the check command; any
            // other caller completes false without querying the VM.
            if (tryStartTransferRecord(sid, checkTotal, limitTime)) {
                String checkResult = "";
                try {
                    checkResult = HotSpotExecutor.execute(vid, CmdType.RECORDING_CHECK, options);
                    handlerCheckResult(vid, checkResult, sid, checkName, conditionStateCompletableFuture);
                } catch (GuardianException e) {
                    // A failing check command ends the dump for this sid with a failure response,
                    // which also clears its flag.
                    handleDumplingRecordingFailed(sid, "jfr checked failed", null);
                    conditionStateCompletableFuture.complete(false);
                }
            } else {
                conditionStateCompletableFuture.complete(false);
            }
            return conditionStateCompletableFuture;
        }, duration * 1000L, params, () -> {
            // The seconds in this message are duration + 1000 * 5 / 1000, that is duration + 5;
            // for a 60 s recording the message says 65.
            log.warn("recording {} is supposed to be completed within {} seconds,but it is not detected as completed"
                    + " within limited {} checks, {} seconds.", cid, duration, params.get("checks"),
                duration + params.get("interval") * params.get("limit") / 1000L);
            handleDumplingRecordingFailed(sid, "recording not detected as completed", null);
        });
    }

    /**
     * Builds a FAILED RECORDING_DUMP response whose cid is the sid, appending the exception
     * message when one is given. It also drops the sid's flag, so the flag-based claim no longer
     * succeeds for that sid.
     */
    private void handleDumplingRecordingFailed(String sid, String errorMsg, Exception exception) {
        EnablerResponse.Builder response = EnablerResponse.newBuilder();
        response.setCid(sid).setType(EnablerCommandType.RECORDING_DUMP);
        response.setCode(EnablerResponseCode.FAILED);
        if (exception != null) {
            response.setError(EnablerError.newBuilder().setMessage(errorMsg + ", details: " + exception.getMessage()));
        } else {
            response.setError(EnablerError.newBuilder().setMessage(errorMsg));
        }
        transferRecordStartFlag.remove(sid);
        wireIo.sendMessage(response.build(), ex -> log.warn("failed to dump recording response. stack trace : ", ex));
    }

    private void handlerCheckResult(String vid, String checkResult, String sid, String checkName,
        CompletableFuture<Boolean> conditionStateCompletableFuture) {
        // Output containing "Could not find" is taken to mean the recording has ended: the file is
        // copied from the container and transferred, and the future gets false. Any other output
        // gives true.
        if (checkResult.contains("Could not find")) {
            ContainerUtil.receiveRelatedFileFromContainer(vid, checkName, ContainerUtil.OperateType.SAMPLING);
            startTransferRecord(sid, checkName);
            conditionStateCompletableFuture.complete(false);
        } else {
            conditionStateCompletableFuture.complete(true);
        }
    }

    private void startTransferRecord(String sid, String checkName) {
        long recordingSize = RecordingTransfer.checkAndGetRecordingFileSize(checkName);
        // Only sizes above 0 and below 250 MiB (262144000 bytes) are sent. A size of 0 or less and
        // an oversized file each get their own failure message.
        long limit = 250 * 1024 * 1024L;
        if (recordingSize > 0 && recordingSize < limit) {
            transferRecord(sid, checkName, null);
        } else if (recordingSize <= 0) {
            handleDumplingRecordingFailed(sid, "no recording file is saved in guardian", null);
        } else {
            handleDumplingRecordingFailed(sid, "recording file size exceeds the limits", null);
        }
    }

    /**
     * Heap files have no size cap; the name is sent with a ".zip" suffix.
     */
    private void startTransferHeap(String sid, String checkName) {
        Long recordingSize = RecordingTransfer.checkAndGetRecordingFileSize(checkName);
        if (recordingSize > 0) {
            transferRecord(sid, checkName, ".zip");
        } else {
            handleDumplingRecordingFailed(sid, "no heap file is saved in guardian", null);
        }
    }

    /**
     * Sends checkName plus the optional suffix over a new transfer connection. The sid's flag is
     * removed and the files with no suffix, .jfc and .zip are deleted only when the send finishes
     * without error; on error they stay. If connection setup fails, the thenAccept body never
     * runs.
     */
    public void transferRecord(String sid, String checkName, String suffix) {
        setupTransfer(sid).thenAccept(transfer -> {
            String sendFileName = checkName;
            if (suffix != null && suffix.length() != 0) {
                sendFileName = checkName + suffix;
            }
            transfer.send(sendFileName).whenCompleteAsync((sent, ex) -> {
                if (ex == null) {
                    log.debug("deleting recording {} related files when complete.", checkName);
                    transferRecordStartFlag.remove(sid);
                    RecordingTransfer.deleteRecordingRelatedFile(checkName, "");
                    RecordingTransfer.deleteRecordingRelatedFile(checkName, ".jfc");
                    RecordingTransfer.deleteRecordingRelatedFile(checkName, ".zip");
                }
            });
        });
    }

    /**
     * Sends checkName + ".zip" over a connection registered as gid + fileName. Whatever the
     * outcome, it deletes the zip, the plain file and then the parent folder if empty. checkName
     * must contain File.separator so that the folder path can be cut out.
     */
    public void transferRecordGc(String gid, String checkName, String fileName) {
        setupTransfer(gid + fileName).thenAccept(transfer -> transfer.send(checkName + ".zip", new CompletableFuture<Long>())
            .whenCompleteAsync((sent, ex) -> {
                if (Objects.nonNull(ex)) {
                    log.debug("transfer gc log error. fileName {} related files when complete.", checkName);
                }
                RecordingTransfer.deleteRecordingRelatedFile(checkName + ".zip");
                RecordingTransfer.deleteRecordingRelatedFile(checkName);
                FileUtils.deleteEmptyFolder(checkName.substring(0, checkName.lastIndexOf(File.separator)));
            }));
    }

    /**
     * The returned future completes only after the TRANSFER handshake is written, so chained sends
     * start only on a channel the server has been told about.
     */
    private CompletableFuture<RecordingTransfer> setupTransfer(String tid) {
        CompletableFuture<RecordingTransfer> transferFuture = new CompletableFuture<>();
        ProfilerSocketClient.connect(socketInfo, io -> handlerConnectResult(tid, io, transferFuture));
        return transferFuture;
    }

    /**
     * Announces the new connection as a TRANSFER session under tid. On a successful write it wraps
     * the connection in a RecordingTransfer; on a failed write it closes the socket and fails the
     * future.
     */
    private void handlerConnectResult(String tid, WireIo io, CompletableFuture<RecordingTransfer> transferFuture) {
        log.info("success to connect to recording transfer server");
        // tell server this is a transfer channel
        io.sendMessage(SessionResponse.newBuilder().setGid(tid).setType(SessionType.TRANSFER).build(),
            new WriteCallback() {
                @Override
                public void onComplete() {
                    RecordingTransfer transfer = new RecordingTransfer(io);
                    transferFuture.complete(transfer);
                }

                @Override
                public void onFailure(Throwable ex) {
                    try {
                        log.error("failed to send the information of transfer channel back to the server.");
                        io.getSocket().close();
                    } catch (IOException e) {
                        log.error("failed to close transfer channel.", e);
                    }
                    transferFuture.completeExceptionally(ex);
                }
            });
    }

    /**
     * Synchronized so the read-then-set on the flag is a single step for concurrent checks. When
     * limit is below checks it returns true without looking at the flag. Otherwise only the first
     * caller that finds false for the sid flips it to true and gets true; a second call for the
     * same sid returns false.
     */
    private synchronized boolean tryStartTransferRecord(String sid, long checks, long limit) {
        if (limit < checks) {
            return true;
        }
        if (transferRecordStartFlag.containsKey(sid) && !transferRecordStartFlag.get(sid)) {
            transferRecordStartFlag.put(sid, true);
            return true;
        }
        return false;
    }
}
