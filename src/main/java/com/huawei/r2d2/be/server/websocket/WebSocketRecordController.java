/*
 * Handles STOMP websocket requests to read a finished JFR recording. A sub-record request is
 * checked against the repository and the caller's permissions. It then either runs the suggestion
 * builder or parses the recording on the common fork-join pool, streaming results to a per-user
 * topic, while a whole-recording parse task may be queued on the shared single-thread pool. After
 * that, the linked task record is marked finished. A stop-record request clears the running flag
 * of the session's parsers, and the exception handler turns failures into an error event on the
 * user's reply queue.
 */
package com.huawei.r2d2.be.server.websocket;

import com.huawei.r2d2.be.jfr.Aggregate;
import com.huawei.r2d2.be.jfr.RecordParser;
import com.huawei.r2d2.be.jfr.RecordParserTotalTask;
import com.huawei.r2d2.be.jfr.Translate;
import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.suggestion.SuggestionsBiConsumer;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.RecordSuggestionCreatorUtil;
import com.huawei.r2d2.be.jfr.util.RecordUtils;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.config.WebSocketConfig;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.entity.JvmRecordState;
import com.huawei.r2d2.be.server.entity.JvmRecording;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.enums.TaskStatus;
import com.huawei.r2d2.be.server.exception.BadRequestException;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.InternalServerException;
import com.huawei.r2d2.be.server.exception.PermissionDenyException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.exception.WebSocketOperationException;
import com.huawei.r2d2.be.server.repository.RecordRepository;
import com.huawei.r2d2.be.server.service.AuditLogServiceImpl;
import com.huawei.r2d2.be.server.service.PermissionSettingService;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordTypeEvents;
import com.huawei.r2d2.be.server.websocket.event.RecordRequest;
import com.huawei.r2d2.be.server.websocket.event.RecordType;
import com.huawei.r2d2.be.server.websocket.event.ResponseEvent;
import com.huawei.thor.api.TaskRecordService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageExceptionHandler;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;

/**
 * 读取recording websocket.
 *
 */
@Slf4j
@Controller
public class WebSocketRecordController {
    private final RecordRepository recordRepository;
    private final SimpMessagingTemplate messagingTemplate;

    @Autowired
    private AuditLogServiceImpl auditLogServiceImpl;

    @Autowired
    private PermissionSettingService permissionSettingService;

    @Autowired
    private TaskRecordService taskRecordService;

    @Autowired
    private WebSocketConfig webSocketConfig;

    /**
     * 构造函数.
     */
    public WebSocketRecordController(RecordRepository recordRepository, SimpMessagingTemplate messagingTemplate, ThorServerProperties properties) {
        this.recordRepository = recordRepository;
        this.messagingTemplate = messagingTemplate;
        // This writes a static field, so the data directory is process-wide rather than per
        // request and is set once this controller is constructed.
        RecordUtils.recordingDataDir = properties.getRecording().getDataDir();
    }

    /**
     * 订阅读取recording的事件请求处理 .
     */
    @MessageMapping("/sub-record")
    @SendToUser(value = "/queue/reply/cmd/sub-record", broadcast = false)
    public ResponseEvent readRecord(SimpMessageHeaderAccessor headerAccessor, @Payload RecordRequest message, final Principal principal) {
        // 校验输入
        String recordingId = Objects.requireNonNull(message.getRecordId());
        // A missing record id, principal name or session header fails fast with a
        // NullPointerException, which handleException reports as an unknown error.
        String user = Objects.requireNonNull(principal.getName());
        String simpSessionId = Objects.requireNonNull(headerAccessor.getHeader("simpSessionId")).toString();
        String type = message.getRecordType();

        // step1：输入检查
        log.info("start to sub record. recordingId : {}, recordType: {}", recordingId, type);
        // This throws before any parsing if the recording is absent, not readable by this user or
        // not finished. An unrecognised type falls back to ENV.
        RecordType recordType = preCheckForParseJFR(recordingId, type);

        // step2：解析事件
        String topic = "/queue/sample/records/" + recordingId + "/" + message.getUuid() + "/" + type.toLowerCase(Locale.ENGLISH);
        if (recordType == RecordType.SUGGESTION) {
            executeOptimizationSuggestionsTask(user, topic, recordingId);
        } else {
            Consumer<Object> consumer = (obj) -> messagingTemplate.convertAndSendToUser(user, topic, obj);
            // The whole-recording task is queued only when RecordParserUtils reports it has not
            // yet run for this id. It goes to the single-thread pool, so such tasks run one after
            // another, and this request does not wait for it.
            if (!RecordParserUtils.hasExecuted(recordingId)) {
                RecordParserTotalTask parserTask = new RecordParserTotalTask(recordingId);
                ThorThreadPoolUtils.getInstance().serializedExecute(parserTask);
            }
            // This blocks until this type's parse ends, so the task status below is updated only
            // after the results have been streamed.
            parseJFRTask(recordingId, recordType, consumer, simpSessionId);
        }

        // 解析结束，更新对应任务状态成功
        Optional<JvmRecording> optionalJvmRecord = recordRepository.findById(recordingId);
        // This is reached only when nothing above threw. A recording that vanished meanwhile
        // simply skips the status update.
        if (!optionalJvmRecord.isEmpty()) {
            String taskId = optionalJvmRecord.get().getTaskId();
            taskRecordService.updateTaskRecord(taskId, TaskStatus.FINISH.getCode(), webSocketConfig.getWsToken());
        }
        // The empty event goes to the caller's reply queue as the acknowledgement; the data itself
        // travels over the topic.
        return new ResponseEvent();
    }

    /**
     * 执行优化建议任务.
     *
     * @param user        user
     * @param topic       topic
     * @param recordingId recordingId
     */
    private void executeOptimizationSuggestionsTask(String user, String topic, String recordingId) {
        // The consumer gets the messaging template, user and topic, so suggestion output is
        // addressed to the same per-user topic as parsed events.
        BiConsumer<RecordType, Object> consumer = new SuggestionsBiConsumer(this.messagingTemplate, user, topic);
        RecordSuggestionCreatorUtil.executeOptimizationSuggestionsTask(consumer, recordingId);
    }

    /**
     * 异步解析jfr.
     *
     * @param recordingId  recording id
     * @param recordType   Recording type
     * @param consumer     Consumer
     * @param simpSessionId simpSessionId
     */
    private void parseJFRTask(String recordingId, final RecordType recordType, Consumer<Object> consumer, final String simpSessionId) {
        List<Translate> translates = new ArrayList<>(1);
        List<Aggregate<? extends BasicDto>> aggregates = new ArrayList<>(2);
        // selectEvents fills these two lists according to the record type; the list capacities are
        // only starting sizes.
        RecordUtils.selectEvents(translates, aggregates, recordType, recordingId, consumer);
        // runAsync without an executor runs on the common fork-join pool.
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            try {
                // The session id is passed so parsers can be found per session, as stopParseRecord
                // does.
                new RecordParser(recordingId, consumer, translates, aggregates, recordType).parse(simpSessionId);
            } catch (IOException e) {
                log.error("parse jfr file failed.", e);
                // Wrapping the checked exception lets it leave the lambda and complete the future
                // exceptionally.
                throw new UncheckedIOException(e);
            }
        }).whenComplete((result, ex) -> {
            // The finish flag is sent on success and on failure, so the client learns the stream
            // has ended either way.
            consumer.accept(JvmRecordTypeEvents.instance(recordType, JvmRecordEventType.FINISH_FLAG));
            // On failure an audit entry is saved. Because the future already failed, future.get
            // below still reports the original parse error.
            if (ex != null) {
                // 解析失败，记录审计日志并抛出异常
                auditLogServiceImpl.throwExceptionAndSaveLog(
                        AuditOperations.READ_RECORD, new InternalServerException(ErrorCode.RECODING_PARSE_ERROR), recordingId);
            }
        });
        try {
            // Waiting keeps the handler synchronous: a failed parse surfaces as ExecutionException
            // and is rethrown as a WebSocketOperationException that handleException turns into a
            // parse-error event.
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for callers further up.
                Thread.currentThread().interrupt();
            }
            log.error("get parse jfr result failed.", e);
            throw new WebSocketOperationException(
                    AuditOperations.READ_RECORD, new InternalServerException(ErrorCode.RECODING_PARSE_ERROR));
        }
    }

    /**
     * 校验解析jfr的输入及条件.
     *
     * @param recordingId recordingId
     * @param type        recordingType
     * @return RecordType
     */
    private RecordType preCheckForParseJFR(String recordingId, String type) {
        Optional<JvmRecording> optionalJvmRecord = recordRepository.findById(recordingId);
        // A missing id becomes a not-found error wrapped for the websocket exception handler.
        JvmRecording record = optionalJvmRecord.orElseThrow(() -> new WebSocketOperationException(
                AuditOperations.READ_RECORD, new ResourceNotFoundException(ResourceType.RECORDING, recordingId)));

        // 当前用户具有recording资源权限或为创建者，才能读取recording
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // Reading is denied only when the user both lacks the recording resource permission and is
        // not the creator.
        if (!permissionSettingService.checkResourcePermission(ResourceNameEnum.JVM_RECORDING.getName()) && !user.getId().equals(record.getCreatedBy())) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.READ_RECORD, new PermissionDenyException(), recordingId);
        }

        // Recordings still in progress or in any other state than FINISHED are refused with a
        // localized message.
        if (record.getState() != JvmRecordState.FINISHED) {
            auditLogServiceImpl.throwExceptionAndSaveLog(
                    AuditOperations.READ_RECORD, new BadRequestException(Translator.toLocale("cannot.read.recording")), recordingId);
        }

        RecordType recordType = null;
        try {
            // valueOf needs the exact constant name, so any other string, such as a lowercase
            // name, is treated as ENV.
            recordType = RecordType.valueOf(type);
        } catch (IllegalArgumentException ex) {
            // 默认显示Env信息
            recordType = RecordType.ENV;
            log.error("record Type invalid, default show env information.");
        }
        return recordType;
    }

    /**
     * 停止当前会话中正在进行的recording解析.
     *
     * @param headerAccessor headerAccessor
     */
    @MessageMapping("/stop-record")
    public void stopParseRecord(SimpMessageHeaderAccessor headerAccessor) {
        // Without a session header nothing happens. Otherwise each parser registered for that
        // session has its running flag cleared.
        Optional.ofNullable(headerAccessor.getHeader("simpSessionId"))
                .map(Object::toString)
                .ifPresent(simpSessionId -> {
                    Map<RecordType, RecordParser> recordThreadMap = RecordParser.getRecordThreadMap(simpSessionId);
                    if (!CollectionUtils.isEmpty(recordThreadMap)) {
                        recordThreadMap.values().forEach(item -> item.setRunning(false));
                    }
                }
        );
    }

    /**
     * 异常处理.
     */
    @MessageExceptionHandler
    public void handleException(Throwable exception) {
        log.warn("an exception occurred in  recording web socket. stack trace : ", exception);
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        ResponseEvent event;
        // An operation exception carries a ThorException cause whose code and message reach the
        // client. Any other throwable is reported as an unknown error with a localized text.
        if (exception instanceof WebSocketOperationException) {
            ThorException ex = ((WebSocketOperationException) exception).getCause();
            event = new ResponseEvent(ResponseEvent.State.ERROR, ex.getErrorCode(), ex.getErrorMessage());
        } else {
            event = new ResponseEvent(ResponseEvent.State.ERROR, ErrorCode.UNKNOWN_ERROR, Translator.toLocale("unknown.error"));
        }
        // The error goes to the same reply queue that readRecord's return value uses, so the
        // client gets it where it expects the acknowledgement.
        messagingTemplate.convertAndSendToUser(user.getUsername(), "/queue/reply/cmd/sub-record", event);
    }
}
