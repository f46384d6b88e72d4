/*
 * Wraps one WireIo connection to a guardian in its own thread. The constructor records the
 * handshake details, registers a wire state listener and starts the thread; run() installs a
 * single receive callback and then parks until terminate() clears isRunning and signals the
 * condition. Outgoing commands are tagged with a fresh cid (one request, one reply) or a
 * caller-supplied sid (subscription), and the consumer is stored in callbacks under that key.
 * Incoming responses are routed by cid first, falling back to sid. When the wire reports ERROR,
 * CLOSED, TIMEOUT or END_OF_STREAM, pending error callbacks are drained and every session listener
 * is told DISCONNECTED.
 */
package com.huawei.thor.guardian;

import com.huawei.thor.guardian.enums.GuardianState;
import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.monitor.GuardianSessionListener;
import com.huawei.thor.guardian.util.GuardianThreadPoolUtils;
import com.huawei.thor.profiler.message.SessionResponse;
import com.huawei.thor.profiler.wire.ErrorCallback;
import com.huawei.thor.profiler.wire.PbMessageReadCallback;
import com.huawei.thor.profiler.wire.WireIo;
import com.huawei.thor.profiler.wire.WireIoState;
import com.huawei.thor.profiler.wire.WriteCallback;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * This class is used to create/terminate a guardian session and used to get responses from the guardian, manage requests.
 */
@Slf4j
public class GuardianSession extends Thread {
    /**
     * Shared by all sessions and used only to give each session thread a distinct name suffix,
     * starting at 0 and rising by one per constructed session.
     */
    private static AtomicInteger no = new AtomicInteger(0);

    @NonNull
    @Getter
    private final WireIo wireIo;

    /**
     * Guards the park in run(); terminate() takes the same lock before signalling so the wakeup
     * cannot fall between the loop's check and its await.
     */
    private final ReentrantLock terminationLock = new ReentrantLock();

    private final Condition terminateCondition = terminationLock.newCondition();

    /**
     * volatile because it is written by whichever thread calls terminate() and read by the session
     * thread in its wait loop.
     */
    private volatile boolean isRunning = true;

    /**
     * Consumers are keyed by cid for one-shot commands, where the first response removes them, or
     * by sid for subscriptions, where they stay until unsubscribe. The map is concurrent because
     * callers add entries while the wire read callback reads and removes them.
     */
    private Map<String, Consumer<EnablerResponse>> callbacks = new ConcurrentHashMap<>();

    /**
     * Uses the same keys as callbacks. An entry leaves when its cid response arrives, when the
     * send fails, when the session terminates, or on unsubscribe.
     */
    private Map<String, ErrorCallback> errorCallbacks = new ConcurrentHashMap<>();

    @Getter
    private List<GuardianSessionListener> sessionListeners = new CopyOnWriteArrayList<>();

    @Setter
    private String gid;

    @Getter
    private InetAddress address;

    @Getter
    private boolean isRunningInContainer;

    @Getter
    private String containerId;

    public GuardianSession(WireIo wireIo, InetAddress address, SessionResponse response) {
        this.address = address;
        this.wireIo = wireIo;
        this.isRunningInContainer = response.getIsRunningInContainer();
        this.containerId = response.getContainerId();
        this.gid = response.getGid();
        // Registered before the thread starts so that terminal wire states are routed to
        // clearCallbacksOnSessionTerminated for the whole life of the session.
        wireIo.addListener(this::listenOnWireIoStateError);
        super.setName("guardian-session-" + no.getAndIncrement());
        // Starting inside the constructor means messages are received as soon as the session
        // exists; every field is assigned before this call.
        start();
    }

    /**
     * add session listener
     *
     * @param listener listener
     */
    public void addSessionListener(GuardianSessionListener listener) {
        // The check uses the listener's equals, so adding the same instance twice keeps a single
        // entry.
        if (!sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    /**
     * start receiving messages and wait until the session is terminated.
     */
    @Override
    public void run() {
        // Only registers the read callback and returns; after that the thread's sole job is to
        // stay alive until terminate().
        receiveMessages();
        terminationLock.lock();
        try {
            // isRunning is rechecked after every wakeup, so a spurious wakeup or an interrupt,
            // which is only logged, puts the thread back to waiting instead of ending it.
            while (isRunning) {
                try {
                    terminateCondition.await();
                } catch (InterruptedException ie) {
                    log.error("failed to await termination. e.getMessage() : {}", ie.getMessage());
                }
            }
        } finally {
            terminationLock.unlock();
        }
    }

    /**
     * execute guardian command.
     *
     * @param command Guardian command.
     * @param consumer response consumer.
     */
    @Deprecated
    public void execute(EnablerCommand command, Consumer<EnablerResponse> consumer) {
        // With no error callback, a send failure just drops the consumer and a session failure
        // notifies nothing for this request.
        execute(command, consumer, null);
    }

    /**
     * execute guardian command.
     *
     * @param command       Guardian command.
     * @param consumer      response consumer.
     * @param errorCallback error callback.
     * @return request cid.
     */
    public String execute(
            EnablerCommand command,
            Consumer<EnablerResponse> consumer,
            ErrorCallback errorCallback
    ) {
        // A fresh random UUID per call keeps concurrent requests from sharing a map key;
        // receiveMessages matches replies on the response cid.
        final String cid = UUID.randomUUID().toString();
        log.debug("sending command {}/{} to guardian {}", cid, command.getType(), gid);
        EnablerCommand sendCommand = EnablerCommand.newBuilder(command).setCid(cid).build();
        // Both callbacks are stored before sending, so a fast reply cannot arrive before its
        // consumer is in the map.
        if (errorCallback != null) {
            errorCallbacks.put(cid, errorCallback);
        }
        if (consumer != null) {
            callbacks.put(cid, consumer);
        }

        wireIo.sendMessage(
                sendCommand,
                new WriteCallback() {
                    @Override
                    public void onComplete() {
                        log.debug("command is sent to guardian {}: /command:{}", gid, command.toString());
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        log.warn("failed to send guardian id : {} / command: {}, e.getMessage() : {}", gid, command, ex.getMessage());
                        log.debug("failed to send guardian. stack trace : ", ex);
                        // Both entries for this cid are removed so nothing is left waiting. Only
                        // the error callback is told; the consumer is never called.
                        callbacks.remove(cid);
                        ErrorCallback callback = errorCallbacks.remove(cid);
                        if (callback != null) {
                            callback.onFailure(ex);
                        }
                    }
                });
        return cid;
    }

    /**
     * subscribe from guardian.
     *
     * @param sid session id
     * @param command guardian command
     * @param consumer response consumer
     */
    public void subscribe(String sid, EnablerCommand command, Consumer<EnablerResponse> consumer) {
        // Unlike execute, the key is the caller's sid rather than a new cid. A null write callback
        // is passed, so send failures are not reported here.
        EnablerCommand sendCommand = EnablerCommand.newBuilder(command).setSid(sid).build();
        wireIo.sendMessage(sendCommand, null);
        if (consumer == null) {
            return;
        }
        // Responses that carry this sid and an empty cid are looked up with get, so this consumer
        // serves every such response until unsubscribe(sid).
        callbacks.put(sid, consumer);
    }

    /**
     * Notify to callback when the guardian session is terminated or occurs error.
     * @param state wireIo state.
     */
    private void clearCallbacksOnSessionTerminated(WireIoState state, String msg) {
        // Example: state CLOSED with msg "reset" gives "Guardian Session is terminated as state
        // [CLOSED], details: reset"; with a null msg the details part is omitted.
        StringBuilder errorMsgBuilder = new StringBuilder();
        errorMsgBuilder.append("Guardian Session is terminated as state [").append(state).append("]");
        if (msg != null) {
            errorMsgBuilder.append(", details: ").append(msg);
        }
        log.warn("guardian session is terminated or occurs error. errorMessage : {}", errorMsgBuilder);
        // notify to each session error callback.
        if (errorCallbacks != null) {
            errorCallbacks.keySet().forEach(k -> {
                // Each entry is removed before its callback runs, so a null here means another
                // thread already took it. An exception from one callback is logged and the
                // remaining callbacks still run.
                ErrorCallback errorCallback = errorCallbacks.remove(k);
                if (errorCallback != null) {
                    try {
                        errorCallback.onFailure(new GuardianException(errorMsgBuilder.toString()
                                , GuardianErrorCode.GUARDIAN_SESSION_STATE_ERROR));
                    } catch (Exception e) {
                        log.warn("failed to call error callback when wire io state is updated as {}, e.getMessage() : {}", state, e.getMessage());
                    }
                }
            });
        }
        // notify to each subscriber that the session is terminated.
        if (sessionListeners != null) {
            // Listeners are notified even when no error callbacks were pending. The consumer map
            // is not cleared here, so subscription consumers stay registered.
            for (GuardianSessionListener guardianSessionListener : sessionListeners) {
                try {
                    guardianSessionListener.onStateChanged(GuardianState.DISCONNECTED, this);
                } catch (Exception e) {
                    log.warn("failed to notify guardian state as {}, e.getMessage() {}", GuardianState.DISCONNECTED, e.getMessage());
                }
            }
        }
    }

    /**
     * Listen to wireIoState on guardian session close.
     * @param state wireIo state.
     * @param msg error msg.
     */
    private void listenOnWireIoStateError(WireIoState state, String msg) {
        // Only the four terminal states below trigger cleanup; a null or any other state is
        // ignored.
        if (state == null) {
            return;
        }
        switch (state) {
            case ERROR:
            case CLOSED:
            case TIMEOUT:
            case END_OF_STREAM:
                clearCallbacksOnSessionTerminated(state, msg);
                break;
            default:
                break;
        }
    }

    /**
     * unsubscribe from guardian.
     *
     * @param sid session id
     */
    public void unsubscribe(String sid) {
        // Works for both a sid and a cid because both maps share keys; an unknown id does nothing.
        callbacks.remove(sid);
        errorCallbacks.remove(sid);
    }

    /**
     * receive messages from guardian.
     */
    private void receiveMessages() {
        // The default instance tells the wire which message type to parse each frame as.
        wireIo.receiveMessage(
                EnablerResponse.getDefaultInstance(),
                new PbMessageReadCallback<EnablerResponse>() {
                    @Override
                    public boolean onComplete(EnablerResponse response) {
                        if (response == null) {
                            // Returns true on every path, including a null response or one that
                            // matches no callback.
                            return true;
                        }
                        Consumer<EnablerResponse> callback = null;
                        String sessionId = response.getCid();
                        log.debug(
                                "received response {} for request {}, result: {}/{}",
                                response.getType(),
                                sessionId,
                                response.getCode(),
                                response.getError());

                        // check whether it is for async command.
                        if (sessionId == null || sessionId.isEmpty()) {
                            // An empty cid marks a subscription push: it is routed by sid with
                            // get, so the consumer stays registered. A non-empty cid is a reply to
                            // execute, so both of its entries are removed.
                            sessionId = response.getSid();
                            if (sessionId != null && !sessionId.isEmpty()) {
                                callback = callbacks.get(sessionId);
                            }
                        } else {
                            // retrieve the running handler from map for sync command.
                            callback = callbacks.remove(sessionId);
                            errorCallbacks.remove(sessionId);
                        }

                        // forward response to each message handler.
                        if (callback != null) {
                            try {
                                final Consumer<EnablerResponse> finalCallback = callback;
                                // The consumer runs on the shared pool, not the read thread, so a
                                // slow consumer does not hold up reading. The catch only covers
                                // submitting the task; an exception inside the consumer is thrown
                                // on the pool thread.
                                GuardianThreadPoolUtils.getInstance().execute(() -> finalCallback.accept(response));
                            } catch (Exception e) {
                                log.warn("failed to consume guardian response. stack trace : ", e);
                            }
                        }
                        return true;
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        // Receive failures are only logged; pending callbacks are drained only by
                        // the wire state listener.
                        log.error("failed to receive response. stack trace : ", ex);
                    }
                });
    }

    /**
     * terminate the guardian session
     */
    public void terminate() {
        // isRunning is cleared before signalling, so the woken thread sees false and leaves its
        // loop.
        isRunning = false;
        wireIo.terminate();
        terminationLock.lock();
        try {
            terminateCondition.signal();
        } finally {
            terminationLock.unlock();
        }
    }

    /**
     * add request and response callback to callback registry.
     *
     * @param cid      request cid
     * @param consumer response callback
     */
    public void addSessionCallback(String cid, Consumer<EnablerResponse> consumer) {
        // Stores a consumer for a cid obtained elsewhere, with no error callback; the first
        // response carrying that cid removes it.
        callbacks.put(cid, consumer);
    }
}
