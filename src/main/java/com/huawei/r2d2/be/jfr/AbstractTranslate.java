/*
 * Batches translated JFR event DTOs per event type before handing them on. Subclasses register,
 * for each JFR event name, a function that builds a DTO and the target JvmRecordEventType through
 * addTranslate. Callers use test to see whether an event is handled, transform to convert it and
 * type to find its category, then send to queue the result. Batches of 100 go to the optional
 * consumer and are kept in dataInDB; flush pushes whatever is still queued and sets
 * isFinishedFlag.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEvents;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import jdk.jfr.consumer.RecordedEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * 描述 用于多条消息合成一条发送
 *
 */
@Slf4j
public abstract class AbstractTranslate implements Translate {

    /**
     * May be null; sendDataPool then only records batches in dataInDB.
     */
    protected Consumer<Object> consumer;

    private static final int BATCH_CACHE = 100;

    /**
     * Every emitted batch, full or flushed, is appended here whether or not a consumer is set.
     */
    protected ArrayList<JvmRecordEvents<ArrayList<Object>>> dataInDB = new ArrayList<>();

    /**
     * 缓存数据池
     */
    private final Map<JvmRecordEventType, ArrayList<Object>> cachePool = new EnumMap<>(JvmRecordEventType.class);

    /**
     * 保存带完执行标志, 该标志用标识程序是否已经执行完
     */
    protected boolean isFinishedFlag = false;

    protected boolean isExistParseFile = false;

    private Map<String, Function<RecordedEvent, ? extends BasicDto>> translates = new HashMap<>();
    private Map<String, JvmRecordEventType> types = new HashMap<>();

    protected String recordingId;

    public AbstractTranslate(String recordingId, @Nullable Consumer<Object> consumer) {
        this.recordingId = recordingId;
        this.consumer = consumer;
    }

    /**
     * Both maps are keyed by the same JFR event name; registering a name again replaces the
     * earlier function and type.
     */
    void addTranslate(String id, JvmRecordEventType type, Function<RecordedEvent, ? extends BasicDto> function) {
        translates.put(id, function);
        types.put(id, type);
    }

    @Override
    public BasicDto transform(RecordedEvent event) {
        String type = event.getEventType().getName();
        Function<RecordedEvent, ? extends BasicDto> function = translates.get(type);
        // Callers must check test first: for a name never registered, get returns null and there
        // is no function to apply.
        return function.apply(event);
    }

    /**
     * 是否存在解析的方法
     */
    @Override
    public boolean test(RecordedEvent event) {
        return translates.containsKey(event.getEventType().getName());
    }

    @Override
    public void send(JvmRecordEventType type, BasicDto dto) {
        // Example: 250 DTOs of one type produce two batches of 100 here; the remaining 50 wait in
        // the pool until flush.
        ArrayList<Object> cacheOf = cachePool.computeIfAbsent(type, t -> new ArrayList<>(BATCH_CACHE));
        cacheOf.add(dto);
        if (cacheOf.size() >= BATCH_CACHE) {
            sendDataPool(type, cacheOf);
            // Replaces the list just sent with a fresh one instead of clearing it, so the sent
            // list is left untouched.
            cachePool.put(type, new ArrayList<>(BATCH_CACHE));
        }
    }

    @Override
    public void flush() {
        for (Map.Entry<JvmRecordEventType, ArrayList<Object>> entry : cachePool.entrySet()) {
            // Sends each type's pending list as one batch, of any size below 100.
            sendDataPool(entry.getKey(), entry.getValue());
        }
        this.isFinishedFlag = true;
    }

    @Override
    public JvmRecordEventType type(RecordedEvent event) {
        String type = event.getEventType().getName();
        return types.get(type);
    }

    private void sendDataPool(JvmRecordEventType type, ArrayList<Object> cacheOf) {
        JvmRecordEvents<ArrayList<Object>> instance = JvmRecordEvents.instance(type, cacheOf);
        Optional.ofNullable(consumer).ifPresent(t -> consumer.accept(instance));
        dataInDB.add(instance);
    }
}
