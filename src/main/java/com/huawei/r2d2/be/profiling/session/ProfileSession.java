/*
 * Runs one agent connection on its own thread, sending ProfileCommand messages over a WireIo and
 * routing each incoming ProfileResponse to a callback chosen by its ProfileType. Commands put
 * their callback in the shared consumers map before sending, and the read callback installed in
 * run looks it up there, so requests and responses are matched by type alone. Only one callback
 * per type is held at a time. execute and unSubscribe register one-shot callbacks, while subscribe
 * registers a lasting one.
 */
package com.huawei.r2d2.be.profiling.session;

import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.thor.profiler.agent.EventTypeConverter;
import com.huawei.thor.profiler.exception.ProfilingErrorCode;
import com.huawei.thor.profiler.exception.ProfilingException;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.wire.PbMessageReadCallback;
import com.huawei.thor.profiler.wire.WireIo;
import com.huawei.thor.profiler.wire.WriteCallback;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProfileSession extends Thread {
    /**
     * Fallback for response types with no registered callback, so the lookup in run never yields
     * null.
     */
    private static final PbMessageReadCallback<ProfileResponse> EMPTY_CALLBACK = message -> true;

    /**
     * Static, so names stay unique across sessions: profile-session-0, then profile-session-1.
     */
    private static AtomicInteger no = new AtomicInteger(0);

    @NonNull
    @Getter
    private final WireIo wireIo;
    /**
     * Volatile because terminate writes it from another thread while the read callback reads it.
     */
    private volatile boolean isRunning = true;
    @Getter
    private long lastMesTime = -1L;
    @Setter
    private String aid; // add for record the agent session id in logs

    private ConcurrentHashMap<ProfileType, PbMessageReadCallback<ProfileResponse>> consumers = new ConcurrentHashMap<>();

    public ProfileSession(WireIo wireIo) {
        this.wireIo = wireIo;
        // The field is set and the thread named before start, because run begins at once and reads
        // wireIo.
        super.setName("profile-session-" + no.getAndIncrement());
        start();
    }

    /**
     * receives responses and dispatches them to the registered consumers.
     */
    @Override
    public void run() {

        wireIo.receiveMessage(ProfileResponse.getDefaultInstance(), new PbMessageReadCallback<ProfileResponse>() {
            @Override
            public boolean onComplete(ProfileResponse message) {
                try {
                    lastMesTime = System.currentTimeMillis();
                   // Each response is handled on the pool rather than the read thread; the boolean
                   // the consumer returns is dropped here.
                   ThorThreadPoolUtils.getInstance().execute(() -> consumers.getOrDefault(
                            message.getType(), EMPTY_CALLBACK).onComplete(message)
                    );
                } catch (Exception e) {
                    log.error("failed to call onComplete. stack trace :", e);
                }
                return isRunning;
            }

            @Override
            public void onFailure(Throwable ex) {
                // Each call is wrapped in its own try, so one throwing callback does not keep the
                // rest from hearing of the failure.
                for (PbMessageReadCallback<ProfileResponse> callback : consumers.values()) {
                    try {
                        callback.onFailure(ex);
                    } catch (Exception e) {
                        log.error("failed to call onFailure. stack trace :", e);
                    }
                }
            }
        });
    }

    public CompletableFuture<Boolean> execute(ProfileCommand command, Consumer<ProfileResponse> consumer) {
        log.info("start executing profiling command {} over agent {}", command.getType(), aid);
        return internalExecute(command, consumer, true);
    }

    public CompletableFuture<Boolean> subscribe(ProfileCommand command, Consumer<ProfileResponse> consumer) {
        log.info("start subscribing profiling topics {} over agent {}", command.getType(), aid);
        return internalExecute(command, consumer, false);
    }

    public void addListener(ProfileCommand command, Consumer<ProfileResponse> consumer, boolean isOnce) {
        log.info("add listener profiling topics {} over agent {}", command.getType(), aid);
        if (wireIo == null) {
            throw ProfilingException.create(ProfilingErrorCode.PROFILING_SESSION_NOT_FOUND);
        }
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // Registers under the command type without sending anything; isOnce selects one-shot or
        // lasting handling.
        consumers.put(command.getType(), createMessageCallback(command, consumer, isOnce, future));
    }

    public void removeListener(ProfileCommand command){
        consumers.remove(command.getType());
    }

    public CompletableFuture<Boolean> unSubscribe(ProfileCommand command, Consumer<ProfileResponse> consumer) {
        log.info("start un-subscribing profiling topics {} over agent {}", command.getType(), aid);
        // UNLOAD_PROFILER drops every callback and is not sent; the caller gets an already-true
        // future.
        if (command.getType() == ProfileType.UNLOAD_PROFILER) {
            consumers.clear();
            return CompletableFuture.completedFuture(Boolean.TRUE);
        }
        // Drops the lasting callback stored under the start type paired with this stop type, then
        // sends the stop command with a one-shot callback.
        consumers.remove(EventTypeConverter.getStartProfileType(command.getType()));
        return internalExecute(command, consumer, true);
    }

    private CompletableFuture<Boolean> internalExecute(
            ProfileCommand command, Consumer<ProfileResponse> consumer, boolean isOnce) {
        log.info("sending profiling command {} over agent {} when internal execute", command.getType(), aid);
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        if (wireIo == null) {
            future.completeExceptionally(ProfilingException.create(ProfilingErrorCode.PROFILING_SESSION_NOT_FOUND));
            return future;
        }

        // Registered before sending, so a quick response never finds its type without a callback;
        // a second put for the same type replaces the first.
        consumers.put(command.getType(), createMessageCallback(command, consumer, isOnce, future));
        // JVM_RUNTIME_STATE only registers a callback and sends nothing; the caller gets an
        // already-true future.
        if (command.getType() == ProfileType.JVM_RUNTIME_STATE) {
            return CompletableFuture.completedFuture(Boolean.TRUE);
        }
        wireIo.sendMessage(command, new WriteCallback() {
            @Override
            public void onComplete() {
                log.info("sent profiling command message over agent {}, message: {} when wireIo sendMessage", aid, command.getType());

            }

            @Override
            public void onFailure(Throwable ex) {
                log.warn("failed to send message {} to {}, stack trace : ", command.getType(), aid, ex);
                // A failed subscription is unregistered, but a one-shot entry stays; either way
                // the future fails with PROFILING_SENDING_COMMAND_FAILED.
                if (!isOnce) {
                    consumers.remove(command.getType());
                }
                future.completeExceptionally(ProfilingException.create(
                        ProfilingErrorCode.PROFILING_SENDING_COMMAND_FAILED, ex.getMessage()));
            }

        });
        return future;
    }

    private PbMessageReadCallback<ProfileResponse> createMessageCallback(
            ProfileCommand command, Consumer<ProfileResponse> consumer, boolean isOnce, CompletableFuture<Boolean> future) {
        return new PbMessageReadCallback<ProfileResponse>() {
            @Override
            public boolean onComplete(ProfileResponse message) {
                // Only the first response completes the future; later subscription responses just
                // reach the consumer.
                if (!future.isDone()) {
                    future.complete(Boolean.TRUE);
                }
                consumer.accept(message);
                // Removing its own entry sends the next response of this type to EMPTY_CALLBACK,
                // unless it has been registered again.
                if (isOnce) {
                    consumers.remove(command.getType());
                }
                return !isOnce;
            }

            @Override
            public void onFailure(Throwable ex) {
                // Only one-shot callbacks react, by failing the caller's future and unregistering;
                // lasting subscriptions ignore read failures.
                if(isOnce){
                    log.warn("failed to receive profile response {}, ex.getMessage() : {}", command.getType(),
                            ex.getMessage());
                    future.completeExceptionally(ex);
                    consumers.remove(command.getType());
                }
            }
        };
    }

    public void terminate() {
        // Clearing happens before the wire ends, so responses still arriving go to EMPTY_CALLBACK.
        isRunning = false;
        if (consumers != null) {
            consumers.clear();
        }
        if (wireIo != null) {
            wireIo.terminate();
        }
    }
}
