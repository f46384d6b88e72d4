/*
 * Carries length-prefixed protobuf messages and raw files over one blocking Socket, and tracks
 * connection health in an atomic state that listeners are told about. Writes go straight to the
 * socket output stream under a lock. Reads run on a shared static thread pool, where a loop parses
 * delimited messages and hands each one to a callback until the callback returns false. Errors are
 * mapped to a WireIoState and passed to listeners asynchronously. sendFile and receiveFile close
 * the socket when they finish, so each one uses up the connection.
 */
package com.huawei.thor.profiler.wire;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.huawei.thor.profiler.util.CommonThreadFactory;
import com.huawei.thor.profiler.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import lombok.Getter;

/**
 * {@link WireIo} wraps socket channel, and supply utilities for reading/writing.
 */
public class WireIo {

    /**
     * 5 MiB (5,242,880 bytes); sendFile and receiveFile each allocate one buffer of this size per
     * call.
     */
    public static final int MAX_RCV_BUFFER = 1024 * 1024 * 5;

    public static final int MAX_SEND_BUFFER = 1024 * 1024 * 5;

    /**
     * Lookup is by exact class name, so a subclass such as SSLHandshakeException matches only
     * through the instanceof check in handleReadingOrWritingException. Unlisted types such as
     * EOFException map to null.
     */
    private static final Map<String, WireIoState> EXCEPTION_CODES = new HashMap<>();

    private static final Logger log = Logger.getLogger(WireIo.class.getName());

    /**
     * Shared by every instance. With no core threads and a SynchronousQueue, each task needs an
     * idle thread or a new one, up to 300 concurrent receivers; beyond that, execute throws
     * RejectedExecutionException. Idle threads end after 30 seconds.
     */
    private static ThreadPoolExecutor receiverThreadPool =
            new ThreadPoolExecutor(0, 300,
                    30L, TimeUnit.SECONDS,
                    new SynchronousQueue<>(),
                    new CommonThreadFactory("profiler", "wireIo"));

    @Getter
    private Socket socket;

    private InputStream inputStream;

    private OutputStream outputStream;

    /**
     * Starts as CONNECTED. This class only ever sets it to CLOSED afterwards: in terminate, on a
     * "Connection closed" write failure, on a socket or SSL exception, or in the connectivity
     * check.
     */
    private AtomicReference<WireIoState> state = new AtomicReference<>(WireIoState.CONNECTED);

    private List<WireIoListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Serialises sendMessage calls so that the size prefixes and bodies of two messages do not
     * interleave; sendFile writes without taking it.
     */
    private final ReentrantLock writeLock = new ReentrantLock();

    static {
        EXCEPTION_CODES.put(SSLException.class.getName(), WireIoState.CLOSED);
        EXCEPTION_CODES.put(SSLProtocolException.class.getName(), WireIoState.CLOSED);
        EXCEPTION_CODES.put(IOException.class.getName(), WireIoState.CLOSED);
        EXCEPTION_CODES.put(InvalidProtocolBufferException.class.getName(), WireIoState.ERROR);
        EXCEPTION_CODES.put(InterruptedByTimeoutException.class.getName(), WireIoState.TIMEOUT);
        EXCEPTION_CODES.put(SocketException.class.getName(), WireIoState.CLOSED);
        EXCEPTION_CODES.put(ConnectException.class.getName(), WireIoState.CLOSED);

        LogUtil.resetLogger(log, WireIo.class);
    }

    /**
     * WireIO creation.
     *
     * @param channel the channel is used for communication
     */
    public WireIo(Socket channel) {
        this.socket = channel;
        // socket io uses blocking io
        try {
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
        } catch (IOException e) {
            log.fine("failed to get socket input/output stream. stack trace : " + e);
            // The listeners list is still empty during construction, so a failure here reaches no
            // listener.
            handleReadingOrWritingException(e);
        }
    }

    /**
     * closes the socket; pending writing/reading will be interrupted.
     */
    public void terminate() {
        // cleanup io
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                log.severe("failed to close wire io socket. e.getMessage() : " + e.getMessage());
                log.fine("failed to close wire io socket. stack trace : " + e);
            } catch (Exception ex) {
                log.warning("failed to terminate wire io. e.getMessage() : " + ex.getMessage());
            }  finally {
                // State becomes CLOSED and the socket is dropped even if close failed. No listener
                // is notified here, and the null socket then makes assureChannelIsConnected return
                // false.
                state.set(WireIoState.CLOSED);
                socket = null;
            }
        }
    }

    /**
     * shutdown thread pool.
     */
    public void shutdownThreadPool() {
        // The pool is static, so shutting it down stops new receive tasks for every WireIo, not
        // only this one. Later receiveMessage calls are rejected and only logged.
        if (receiverThreadPool != null) {
            try {
                receiverThreadPool.shutdown();
            } catch (Exception e) {
                log.warning("failed to shutdown thread pool. e.getMessage() : " + e.getMessage());
            }
        }
    }

    /**
     * sendMessage pb message.
     *
     * @param message  pb message to be sent
     * @param callback notified after the message is written or writing failed
     */
    public <T extends AbstractMessageLite> void sendMessage(T message, WriteCallback callback) {
        sendMessageInBatchOverBio(message, callback);
    }

    private <T extends AbstractMessageLite> void sendMessageInBatchOverBio(T message,
                                                                             WriteCallback callback) {
        log.fine("sending message : " + message.toString());
        try {
            // writeDelimitedTo writes the message size as a varint followed by the message bytes,
            // which parseDelimitedFrom on the other side reads back as one frame.
            writeLock.lock();
            try {
                message.writeDelimitedTo(outputStream);
            } finally {
                writeLock.unlock();
            }

            log.fine("message is sent");
            if (callback != null) {
                try {
                    callback.onComplete();
                } catch (Exception e) {
                    log.warning("failed to execute complete callback. e.getMessage() : " + e.getMessage());
                }
            }
        } catch (Exception e) {
            log.severe("failed to write message. stack trace : " + e);
            if (callback != null) {
                try {
                    callback.onFailure(e);
                } catch (Exception ex) {
                    log.warning("failed to execute error callback. ex.getMessage() : " + ex.getMessage());
                }
            }

            // the peer closed the connection
            if (Objects.equals(e.getMessage(), "Connection closed")) {
                state.set(WireIoState.CLOSED);
                notifyListeners(WireIoState.CLOSED);
            }
        }
    }

    /**
     * receive pb MessageLite.
     *
     * @param defaultInstance message instance
     * @param callback        read message callback
     * @param <M>             message class type
     */
    public <M extends MessageLite> void receiveMessage(M defaultInstance,
                                                       PbMessageReadCallback<M> callback) {
        // offload receiving messages into the receiver thread pool
        try {
            // The task runs the whole read loop, so one pool thread stays busy for each
            // receiveMessage call until its loop ends.
            receiverThreadPool.execute(() -> {
                String type = defaultInstance.getClass().getSimpleName();
                log.fine("start receiving message. type : " + type);
                // keep reading messages until the callback stops it
                receiveMessageInBatchOverBio(defaultInstance, callback);
                log.fine("end receiving message.");
            });
        } catch (Exception e) {
            log.severe("failed fo execute receiving message task. e.getMessage() : " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private <M extends MessageLite> void receiveMessageInBatchOverBio(M defaultInstance,
                                                                   PbMessageReadCallback<M> callback) {
        boolean isReadNext = true;
        // The parser comes from the default instance, so every frame read on this stream is parsed
        // as that message type.
        Parser<? extends MessageLite> parser = defaultInstance.getParserForType();
        while (isReadNext) {
            try {
                // Checked before every read, so the loop returns once the socket or state shows
                // the channel is no longer usable.
                if (!assureChannelIsConnected()) {
                    return;
                }
                // parseDelimitedFrom returns null at end of stream, which leads to the branch
                // below and stops the loop.
                MessageLite message = parser.parseDelimitedFrom(inputStream);
                if (callback == null || message == null) {
                    if (message != null) {
                        log.warning("dropping message due to no consumer is interesting in it. message : "
                                + message.toString());
                    } else {
                        log.warning("null message is parsed.");
                    }
                    // dropping message
                    isReadNext = false;
                    // After the loop has been told to stop, this call only serves to switch state
                    // to CLOSED and notify listeners if the channel is no longer usable.
                    if (!assureChannelIsConnected()) {
                        return;
                    }
                } else {
                    isReadNext = callback.onComplete((M) message);
                }
            } catch (InvalidProtocolBufferException e) {
                if (Objects.nonNull(callback)) {
                    // unwrapIOException returns the IOException wrapped inside, when there is one,
                    // so the state lookup sees, for example, a SocketException rather than the
                    // protobuf type.
                    failedRead(e.unwrapIOException(), callback::onFailure);
                }
                log.severe("failed to read response. stack trace : " + e);
            } catch (Exception e) {
                // An exception does not end the loop. Reading continues until the connectivity
                // check fails, for example after a SocketException has set state to CLOSED.
                if (Objects.nonNull(callback)) {
                    failedRead(e, callback::onFailure);
                }
                log.warning("failed to received message. e.getMessage() : " + e.getMessage());
                log.severe("failed to received response. stack trace : " + e);
            }
        }
    }

    /**
     * send file to peer. The channel will be closed after sending.
     *
     * @param source the local file path
     * @return size of sent data
     * @throws IOException error may occurred while reading the file or writing to the channel.
     */
    public long sendFile(File source) throws IOException {
        // Returns -1 without opening the file when the channel is not usable; otherwise copies the
        // file in chunks of up to MAX_SEND_BUFFER bytes.
        Objects.requireNonNull(source, "source is required");
        if (!assureChannelIsConnected()) {
            return -1;
        }
        long total = 0;
        long length = source.length();
        String path = source.getPath();
        log.config("sending file " + path + ", total size " + length + " bytes.");

        try (FileInputStream fis = new FileInputStream(source)) {
            int count;
            byte[] buffer = new byte[MAX_SEND_BUFFER];
            while ((count = fis.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
                total += count;
            }
        } finally {
            // Closing the socket, even after an error, gives the other side end of stream, which
            // ends a receiveFile loop there.
            socket.close();
        }

        log.config("completed of sending file with " + total + " bytes.");
        return total;
    }

    /**
     * read data from channel to a file. The channel will be closed after receiving all data.
     *
     * @param dest platform specified file
     * @throws IOException error may occurred while writing data to file.
     */
    public void receiveFile(File dest) throws IOException {
        if (!assureChannelIsConnected()) {
            log.warning("failed to receive file, because stream is not connected");
            return;
        }
        long total = 0;
        Objects.requireNonNull(dest, "dest is required");
        String path = dest.getPath();

        try (FileOutputStream fos = new FileOutputStream(dest)) {
            int count;
            byte[] buffer = new byte[MAX_RCV_BUFFER];
            // read returns -1 only at end of stream, so the loop runs until the sender closes its
            // side; sendFile does that when it is done.
            while ((count = inputStream.read(buffer)) > 0) {
                total += count;
                fos.write(buffer, 0, count);
            }

            // Forces the written bytes to the storage device before the permission change. A
            // failed setReadOnly is only logged, not thrown.
            fos.getFD().sync();
            // make the saved file read only
            String chmodRes = dest.setReadOnly() ? "successfully" : "failed";
            log.config("saved " + total + " bytes data to file " + path + ", set readOnly permission " + chmodRes);
        } finally {
            socket.close();
        }
    }

    private void handleReadingOrWritingException(Throwable ex) {
        if (ex == null) {
            return;
        }
        // Example: an SSLHandshakeException has no entry of its own, so the lookup gives null, but
        // the instanceof check turns it into CLOSED and sets state. An
        // InvalidProtocolBufferException gives ERROR, which listeners hear while state stays as it
        // was.
        WireIoState wireIoState = EXCEPTION_CODES.get(ex.getClass().getName());
        if (ex instanceof SocketException || ex instanceof SSLException) {
            wireIoState = WireIoState.CLOSED;
            state.set(wireIoState);
        }
        log.warning("notifying wire io state : " + wireIoState + ", ex.getMessage() : " + ex.getMessage());
        if (wireIoState != null) {
            notifyListeners(wireIoState, ex.getMessage());
        }
    }

    /**
     * The callback runs before the state mapping, and an exception from the callback itself is
     * caught so that mapping and logging still happen.
     */
    private void failedRead(Throwable exc, ErrorCallback callback) {
        if (callback != null) {
            try {
                callback.onFailure(exc);
            } catch (Exception ex) {
                log.severe("failed to call failure back. stack trace : " + exc);
            }
        }
        handleReadingOrWritingException(exc);
        log.severe("failed to receive response. stack trace : " + exc);
    }

    /**
     * notified after the wire io state changes.
     *
     * @param listener interceptor for tracing connection fail
     */
    public void addListener(WireIoListener listener) {
        // Null listeners are refused. The copy-on-write list lets a listener be added while a
        // notification is iterating, and that notification does not see the new listener.
        Objects.requireNonNull(listener, "listener is required");
        listeners.add(listener);
    }

    private void notifyListeners(WireIoState state) {
        notifyListeners(state, null);
    }

    private void notifyListeners(WireIoState state, String comments) {
        try {
            // runAsync uses the common ForkJoinPool, so listeners run off the calling thread and
            // two notifications may reach them in either order.
            CompletableFuture.runAsync(() -> notifyAllListeners(state, comments));
        } catch (RejectedExecutionException ex) {
            log.severe("failed to notify listeners. stack trace : " + ex);
        }
    }

    private void notifyAllListeners(WireIoState state, String comments) {
        for (WireIoListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            try {
                listener.onStateChange(state, comments);
            } catch (Exception ex) {
                log.warning("failed to notify wire io listener. ex.getMessage() : " + ex.getMessage());
                log.severe("failed to notify wire io listener. stack trace : " + ex);
            }
        }
    }

    private boolean assureChannelIsConnected() {
        // A channel is usable when the socket is non-null and connected, neither direction is shut
        // down, and state is CONNECTED. The first failed check moves state to CLOSED and notifies
        // listeners. Later checks see CLOSED and return false quietly, so this path gives
        // listeners one CLOSED per change of state.
        if (!(isConnecting() && Objects.equals(state.get(), WireIoState.CONNECTED))) {
            if (!Objects.equals(state.get(), WireIoState.CLOSED)) {
                state.set(WireIoState.CLOSED);
                notifyListeners(WireIoState.CLOSED);
            }
            return false;
        }

        return true;
    }

    private boolean isConnecting() {
        return socket != null
                && socket.isConnected()
                && !socket.isInputShutdown()
                && !socket.isOutputShutdown();
    }
}
