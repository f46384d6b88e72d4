/*
 * Buffers method trace events from producer threads and sends them to the server in batches from a
 * single collector thread. collectEvent filters each event, appends it to a lock-free queue and
 * increments a ready counter, signalling the sender once the counter reaches 51. run repeats
 * sendEventsInQueue, which waits up to one second for that signal, drains up to 51 events, and
 * builds one ProfileResponse per trace type. It then sends the queued responses through WireIo,
 * and a failed send puts the response back at the front of the queue. Events are accepted only
 * after startCollectingEvents; stopCollectingEvents discards queued events and responses, and
 * terminate ends the loop after the current pass.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.util.LogUtil;
import com.huawei.thor.profiler.wire.WireIo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * A method trace events collector, event will be added in a blocking linked queue
 * 方法事件收集器,采用非阻塞队列吞吐事件
 */
public class EventsCollector extends Thread {
    private static final Logger log =
            Logger.getLogger(EventsCollector.class.getName());

    static {
        //修改日志输出为自定义
        LogUtil.resetLogger(log, EventsCollector.class);
    }

    //一次发送报文的最大批次大小
    private static final int BATCH_SENDING_MAX_SIZE = 51;

    //message't timeout
    private final static int MAX_INTERVAL_IN_SECONDS = 1;

    //待提交事件的队列
    private final LinkedTransferQueue<MethodTraceEvent> eventsToBeSend =
            new LinkedTransferQueue<>();

    //待提交的报文响应队列
    private final ConcurrentLinkedDeque<ProfileResponse> responseQueue =
            new ConcurrentLinkedDeque<>();

    @NonNull
    private WireIo wireIo;

    //报文响应实体构造器,通过threadLocal减少线程间竞争
    private ThreadLocal<ProfileResponse.Builder> responseBuilder =
            ThreadLocal.withInitial(ProfileResponse::newBuilder);

    //事件锁
    private final Lock sendLock = new ReentrantLock();

    //事件就绪条件
    private final Condition readyForSent = sendLock.newCondition();

    //队列中就绪的事件数量,为了满足队列的状态在原子方法中不被改变
    private AtomicInteger readyEventCount = new AtomicInteger(0);

    //终止标志
    private volatile boolean isTerminated = false;

    //运行标志
    private volatile boolean isRunning = false;

    /**
     * the construction method
     *
     * @param wireIo 负责与服务端建立连接的io
     */
    public EventsCollector(@NonNull WireIo wireIo) {
        this.wireIo = wireIo;
        super.setName("hyper-tuner-profiler-event-collector");
    }

    /**
     * the main run logic of sending the Events in queue to server
     */
    @Override
    public void run() {
        //while未终止,一直消费队列中的事件并发送给服务端
        while (!isTerminated) {
            sendEventsInQueue();
        }
    }

    /**
     * 采集器采集事件
     *
     * @param event 收集到的事件
     */
    public void collectEvent(MethodTraceEvent event) {
        //如果采集器终止运行,或者采集器处于停止状态,或者事件校验未通过,则废弃事件
        if (isTerminated || !isRunning || !checkEventValid(event)) {
            // Rejected events are dropped without touching readyEventCount, so the counter only
            // tracks events that really entered the queue.
            return;
        }

        //吞吐事件
        eventsToBeSend.add(event);

        //增加就绪的事件数量
        readyEventCount.incrementAndGet();

        //尝试获取待发事件队列的锁以结束该方法
        if (sendLock.tryLock()) {
            // While the sender is parked in await the lock is released, so tryLock succeeds and
            // the signal can wake it early. If the sender is busy sending, the signal is skipped,
            // but its next pass sees the counter at or above 51 and does not wait.
            try {
                //如果就绪事件达到发送阈值则叫醒阻塞的线程
                if (readyEventCount.get() >= BATCH_SENDING_MAX_SIZE) {
                    readyForSent.signal();
                }
            } finally {
                sendLock.unlock();
            }
        }
    }

    /**
     * 开始采集方法事件
     */
    public void startCollectingEvents() {
        isRunning = true;
    }

    /**
     * 移除事件队列中指定类型的事件
     *
     * @param type 事件类型
     */
    public void removeSpecifiedEvents(ProfileType type) {
        //如果是卸载Profiler,则清空当前队列
        if (type == ProfileType.UNLOAD_PROFILER) {
            clearQueuedEvents();
        } else {//如果是移除指定种类事件
            //转换StartType至EventType
            ProfileType transType = EventTypeConverter.getStartProfileType(type);
            // The given type is first mapped to its start type and then to a trace type. A null
            // trace type means nothing is removed.
            TraceEventType traceEventType = EventTypeConverter.toEventType(transType);

            //调用单类型时间移除方法
            Optional.ofNullable(traceEventType)
                    .map(TraceEventType::getValue)
                    .ifPresent(this::removeSingleTypeEvents);
        }
    }

    /**
     * 移除指定类型的事件
     *
     * @param typeVal 待移除的事件类型
     */
    private void removeSingleTypeEvents(int typeVal) {
        //迭代事件队列,逐一校验,如果类型一致则移除
        Iterator<MethodTraceEvent> iterator = eventsToBeSend.iterator();
        while (iterator.hasNext()) {
            MethodTraceEvent methodTraceEvent = iterator.next();
            if (typeVal == methodTraceEvent.getType()) {
                // Each removal decrements the counter, so it keeps matching the queue size that
                // the batch threshold depends on.
                iterator.remove();
                readyEventCount.decrementAndGet();
            }
        }
    }

    /**
     * 清空事件队列并同步调整就绪事件数量
     */
    private void clearQueuedEvents() {
        // The counter is decremented once per polled event. Events added concurrently while the
        // loop runs are removed and uncounted too.
        while (eventsToBeSend.poll() != null) {
            readyEventCount.decrementAndGet();
        }
    }

    /**
     * 停止采集方法事件
     */
    public void stopCollectingEvents() {
        // The flag is cleared before the queues, so collectEvent rejects new events while the
        // clearing runs.
        isRunning = false;
        clearQueuedEvents();
        responseQueue.clear();
    }

    /**
     * 结束采集器的生命周期
     */
    public void terminate() {
        this.isTerminated = true;
        // Only the flag is set here; the run loop exits when it next checks isTerminated, after
        // any pass in progress finishes.
        stopCollectingEvents();
    }


    /**
     * 从事件中提取事件类型
     *
     * @param event 待转换的事件
     * @return 转换后的事件类型
     */
    private TraceEventType parseTraceEventType(MethodTraceEvent event) {
        // Maps the numeric type code of the event to its enum constant; this is the key used to
        // group a batch.
        return TraceEventType.valueOf(event.getType());
    }

    /**
     * 消费队列中的事件,并向服务端发送.
     *
     * <p>定时每秒消费一次队列中的事件</p>
     * <p>已发送的事件从队列中去除</p>
     */
    private void sendEventsInQueue() {
        // The lock is held for the whole pass, including sending, and await releases it only while
        // waiting.
        sendLock.lock();
        try {
            //如果状态为未就绪
            if (!isRunning || readyEventCount.get() < BATCH_SENDING_MAX_SIZE) {
                //等待1秒后继续发送
                readyForSent.await(MAX_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
            }

            //消费事件并清空事件队列
            List<MethodTraceEvent> events = new ArrayList<>();
            // At most 51 events are drained per pass. For example, with 10 events queued the await
            // times out after one second and all 10 are sent; with 120 queued, 51 go now and the
            // rest follow in the next passes without waiting.
            int count = eventsToBeSend.drainTo(events, BATCH_SENDING_MAX_SIZE);
            // distinct drops events that are equal by equals before conversion, but the counter is
            // still reduced by the full drained count. For example, 51 drained with one duplicate
            // pair yields 50 converted events and a counter lowered by 51.
            if (count > 0 && !events.isEmpty()) {
                //调整就绪事件数量
                readyEventCount.getAndAdd(0 - count);

                //根据模板生成事件,并根据类型聚合
                Map<TraceEventType, List<ProfileEvent>> builtEvents = events.stream()
                        .distinct()
                        .collect(Collectors
                                .groupingBy(this::parseTraceEventType,
                                        Collectors.mapping(EventConverter::convert, Collectors.toList())));

                //构建待发送的ProfileResponse并全部加入队列待发送
                builtEvents.forEach((traceEventType, profileEvents) -> {
                    ProfileResponse.Builder builder = responseBuilder.get();
                    // The builder is reused per thread, so it must be cleared or events from the
                    // previous type or pass would leak into this response.
                    builder.clear();
                    ProfileResponse response = builder
                            .setType(EventTypeConverter.toProfileType(traceEventType))
                            .addAllEvents(profileEvents)
                            .build();
                    responseQueue.add(response);
                });
            }
            //发送队列中的响应
            sendQueuedResponse();
        } catch (InterruptedException e) {
            // The interrupt is only logged; the lock is released in finally and run starts a new
            // pass.
            log.severe("failed to await message to be sent. stack trace : " + e);
        } finally {
            sendLock.unlock();
        }
    }

    /**
     * 发送待发送报文队列中的响应
     */
    private void sendQueuedResponse() {
        // Every response queued at the start of the pass is sent once in this pass.
        int pending = responseQueue.size();
        // The loop is bounded by the starting size, so it ends even when failed responses keep
        // being put back at the front.
        for (int i = 0; i < pending; i++) {
            ProfileResponse response = responseQueue.poll();
            // The queue can be emptied concurrently by stopCollectingEvents, so poll may return
            // null before the loop reaches pending.
            if (response == null) {
                break;
            }
            //此处报文如果发送失败,则将报文重新放入待发送队列中
            wireIo.sendMessage(response, ex -> responseQueue.addFirst(response));
        }
    }

    /**
     * check whether the event is filter ignored or valid
     * 校验事件是否被过滤或错误
     *
     * @param event 待校验的事件对象
     * @return if the event is filtered or invalid return false else true
     */
    private boolean checkEventValid(MethodTraceEvent event) {
        //如果事件设置了忽略过滤器,则直接提交该事件
        if (event.getIgnoreFilter()) {
            // An ignore-filter event skips both the duration and the throughput checks.
            return true;
        }
        //如果事件持续时间小于阈值则过滤该事件
        if (event.getDuration() < event.getThreshold()) {
            // An event with duration 5 and threshold 10 is dropped, while a duration equal to the
            // threshold is kept.
            return false;
        }
        //如果吞吐率为负数则过滤该事件
        Map<String, String> attributes = event.getAttributes();
        // A null attribute map or a missing throughPut key passes this check; only a parsed value
        // below zero rejects the event.
        if (attributes != null && attributes.containsKey("throughPut")
                && Double.parseDouble(attributes.get("throughPut")) < 0) {
            return false;
        }
        return true;
    }
}
