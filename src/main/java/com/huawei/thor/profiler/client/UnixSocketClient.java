/*
 * Client for a Unix domain socket, built on junixsocket, that sends raw UTF-8 strings and
 * length-delimited protobuf messages and reads delimited protobuf replies. The socket and its
 * streams are static, so every instance, and the static sendMessage, share the connection made by
 * the latest connect, which must succeed before any send or receive. Protobuf writes go through a
 * shared lock. Receiving runs as an async task that reads messages until the callback asks to
 * stop, the stream ends, or parsing fails.
 */
package com.huawei.thor.profiler.client;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.huawei.thor.profiler.util.LogUtil;
import com.huawei.thor.profiler.wire.ErrorCallback;
import com.huawei.thor.profiler.wire.PbMessageReadCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class UnixSocketClient {
    private static final Logger log = Logger.getLogger(UnixSocketClient.class.getName());
    /**
     * Overwritten by each connect, so an earlier connection's streams are no longer reachable
     * through these fields.
     */
    private static AFUNIXSocket socket;
    private static OutputStream outputStream;
    private static InputStream inputStream;
    /**
     * Serializes sendProtoMessage calls so that the length prefix and body of concurrent messages
     * do not interleave on the stream.
     */
    private static final ReentrantLock writeLock = new ReentrantLock();

    static {
        LogUtil.resetLogger(log, UnixSocketClient.class);
    }

    public void connect(String socketFilePath, UnixConnectCallback callback) {
        try {
            // The socket file's permissions are changed before connecting. If that change fails it
            // is only logged, and the connection is still attempted.
            AFUNIXSocketAddress address = new AFUNIXSocketAddress(restrictToOwner(socketFilePath));
            socket = AFUNIXSocket.newInstance();
            socket.connect(address);
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            log.config("Success to connect unixSocket : " + socketFilePath);
            callback.onComplete();
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
            log.severe("Failed to Creat server success : " + e.getMessage());
        }
    }

    /**
     * Sets owner read/write only on the path, which requires a POSIX file system. An IOException
     * is logged and the File is returned anyway.
     */
    private static File restrictToOwner(String attachFile) {
        File file = new File(attachFile);
        try {
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-------");

            // 设置文件的权限
            Files.setPosixFilePermissions(file.toPath(), perms);
        } catch (IOException e) {
            log.severe("creat socket file file error :" + e.getMessage());
        }
        return file;
    }

    public static void sendMessage(String msg) {
        try {
            // Writes the bare bytes with no length prefix, so the peer has to find message
            // boundaries some other way than with parseDelimitedFrom.
            outputStream.write(msg.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        } catch (IOException e) {
            log.warning("Failed to send msg : " + e.getMessage());
        }
    }

    public <T extends AbstractMessageLite> void sendProtoMessage(T message) {
        try {
            writeLock.lock();
            // writeDelimitedTo writes a varint length and then the message bytes, the framing that
            // parseDelimitedFrom expects on the other side.
            message.writeDelimitedTo(outputStream);
        } catch (IOException e) {
            // Only an IOException whose message is exactly "Connection closed" closes the socket.
            // Any other write error is just logged.
            if (Objects.equals(e.getMessage(), "Connection closed")) {
                closeSocket();
            }
            log.severe("failed to send msg to server : " + e.getMessage());
        } finally {
            writeLock.unlock();
        }
    }

    public <M extends MessageLite> void receiveMessage(M defaultInstance, PbMessageReadCallback<M> callback) {
        // Returns at once. The read loop runs on the common ForkJoinPool by default, the returned
        // future is discarded, and an IOException escaping the loop is only logged.
        CompletableFuture.supplyAsync(() -> {
            String type = defaultInstance.getClass().getSimpleName();
            log.fine("start receiving message. type : " + type);
            try {
                receiveMessageInBatchOverBio(defaultInstance, callback);
            } catch (IOException e) {
                log.severe("failed fo execute receiving message task. e.getMessage() : " + e.getMessage());
            }
            log.fine("end receiving message.");
            return null;
        });
    }

    private <M extends MessageLite> void receiveMessageInBatchOverBio(M defaultInstance,
                                                                      PbMessageReadCallback<M> callback) throws IOException {
        boolean isReadNext = true;
        // The default instance fixes which message type the parser decodes.
        Parser<? extends MessageLite> parser = defaultInstance.getParserForType();
        while (isReadNext) {
            try {
                System.out.println("unixSocketIo io receive msg");
                // parseDelimitedFrom returns null when the stream ends cleanly before a new
                // message starts, which leads to the "null message" branch and stops the loop.
                MessageLite message = parser.parseDelimitedFrom(inputStream);
                System.out.println(message);
                if (callback != null && message != null) {
                    // The callback's return value decides whether another message is read.
                    isReadNext = ((PbMessageReadCallback) callback).onComplete(message);
                } else if (message != null) {
                    log.warning("dropping message due to no consumer is interesting in it. message : " + message);
                    isReadNext = false;
                } else {
                    log.warning("null message is parsed.");
                    isReadNext = false;
                }
            } catch (InvalidProtocolBufferException e) {
                // The socket and streams are closed through failedRead only when a callback
                // exists. Either way the loop stops.
                if (Objects.nonNull(callback)) {
                    failedRead(e.unwrapIOException(), callback::onFailure);
                }
                log.severe("failed to read response. stack trace : " + e);
                isReadNext = false;
            }
        }
    }


    /**
     * Reports the error, then closes the socket and both streams. An IOException from closing
     * propagates to the async task in receiveMessage, where it is logged.
     */
    private static void failedRead(Throwable exc, ErrorCallback callback) throws IOException {
        if (callback != null) {
            callback.onFailure(exc);
        }
        socket.close();
        outputStream.close();
        inputStream.close();
        log.severe("failed to receive response. stack trace : " + exc);
    }

    /**
     * Closes the shared static socket, which ends the connection for every instance.
     */
    public void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            log.severe("failed to close unixSocket server");
        }
    }

}
