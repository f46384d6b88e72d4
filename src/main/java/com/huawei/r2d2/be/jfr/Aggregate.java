/*
 * Base for collectors that gather several JFR event kinds into one result per JvmRecordEventType.
 * Subclasses call addAggregate in their constructors to map event names to a translate step and a
 * consumer that updates their own state. test and consume route each event by name, and send later
 * asks collection for the finished data and forwards it. readDataFromFile and saveToFile default
 * to returning false and doing nothing.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.util.SingleConsumeType;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEvents;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import jdk.jfr.consumer.RecordedEvent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class Aggregate<T extends BasicDto> implements Predicate<RecordedEvent> {

    /**
     * 该recordingId
     */
    protected String recordingId;

    /**
     * 标志该内容是否被执行在发送信息中
     */
    protected boolean isExecuteSend = false;

    /**
     * Reused across batches in send and emptied after every batch.
     */
    List<Object> sendBuffer = new ArrayList<>(100);

    private Map<String, Consumer<RecordedEvent>> cache = new HashMap<>();

    public Aggregate(String recordingId) {
        this.recordingId = recordingId;
    }

    <R> void addAggregate(String id, Function<RecordedEvent, R> translate, Consumer<R> consumer) {

        // Chains the two steps into one handler keyed by event name; a second registration for the
        // same name replaces the first.
        cache.put(id, event -> {
            R newObject = translate.apply(event);
            consumer.accept(newObject);
        });
    }

    public abstract JvmRecordEventType type();

    public abstract RecordType recordType();

    abstract Collection<T> collection();

    /**
     * 是否存在解析的方法
     */
    @Override
    public boolean test(RecordedEvent event) {
        return cache.containsKey(event.getEventType().getName());
    }

    void consume(RecordedEvent event) {
        String type = event.getEventType().getName();
        // Precondition: test returned true for this event, otherwise get yields no handler.
        cache.get(type).accept(event);
    }

    void send(Consumer<Object> consumer) {
        Collection<T> data = collection();

        // 标记已经执行
        isExecuteSend = true;
        // Types whose name appears in the text of the SingleConsumeType values list go out as one
        // message holding the whole collection.
        if (Arrays.asList(SingleConsumeType.values()).toString().contains(type().name())) {
            JvmRecordEvents<Collection<T>> jvmRecordEvents = JvmRecordEvents.instance(type(), data);
            consumer.accept(jvmRecordEvents);
            return;
        }
        int count = 0;
        long times = System.currentTimeMillis();
        for (
            BasicDto obj : data) {
            count++;
            sendBuffer.add(obj);
            // The count check flushes the final partial batch: 250 items give batches of 100, 100
            // and 50; an empty collection sends nothing.
            if (sendBuffer.size() >= 100 || count == data.size()) {
                consumer.accept(JvmRecordEvents.instance(type(), sendBuffer));
                sendBuffer.clear();
            }
        }
        log.debug("send msg according to type:{},times:{}", type(), System.currentTimeMillis() - times);
    }

    boolean readDataFromFile() {
        return false;
    }

    public void saveToFile() {
    }
}
