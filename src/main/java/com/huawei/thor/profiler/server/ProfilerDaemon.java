/*
 * Runs as a daemon thread that is started after injection. It first makes sure a keystore and
 * certificate exist under the configured pki directory, then opens a TLS server socket and accepts
 * connections until stopped. Each accepted socket goes to a pool thread, which reads one
 * SessionResponse and sorts it into a guardian, profile or transfer session. Sessions and their
 * listeners are kept in concurrent maps keyed by gid or agent id. Whichever of the two arrives
 * second fires the callback, so callers may register before or after the remote side connects.
 */
package com.huawei.thor.profiler.server;

import com.huawei.r2d2.be.guardian.GuardianEventPublisher;
import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.guardian.GuardianSessionEvent;
import com.huawei.r2d2.be.profiling.ProfilingAgentInfo;
import com.huawei.r2d2.be.profiling.session.ProfileSession;
import com.huawei.r2d2.be.profiling.session.ProfileSessionListener;
import com.huawei.r2d2.be.server.config.ProfilerConfig;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.entity.GuardianRunningState;
import com.huawei.r2d2.be.server.entity.PhysicalGuardian;
import com.huawei.r2d2.be.server.repository.PhysicalGuardianRepository;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.thor.api.ProfilerDaemonHandler;
import com.huawei.thor.crypto.LayeredEncryptors;
import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.guardian.enums.GuardianState;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.monitor.GuardianSessionListener;
import com.huawei.thor.guardian.monitor.TransferSessionListener;
import com.huawei.thor.guardian.recording.TransferSession;
import com.huawei.thor.guardian.util.CompressUtil;
import com.huawei.thor.pki.CertEventPublisher;
import com.huawei.thor.pki.CertGenerateEvent;
import com.huawei.thor.pki.SelfSignedCertGenerator;
import com.huawei.thor.profiler.message.SessionResponse;
import com.huawei.thor.profiler.tls.SslEngineFactory;
import com.huawei.thor.profiler.util.SensitiveInfoUtil;
import com.huawei.thor.profiler.wire.WireIo;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.file.Paths;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ProfilerDaemon extends Thread {
    /**
     * Key identifier handed to LayeredEncryptors; the same identifier is used when the keystore is
     * created and when it is opened, so both see the same password.
     */
    private static final String SERVER_KEY_ID = "zlfAJcxYgUHCyTib380EpYMKfpBphtkY";
    /**
     * Name of the keystore file inside the pki directory, which listenBioSockets joins to that
     * path.
     */
    private static final String SERVER_KEY_STORE_FILE = "ZJwvl4kEXXjr0KS6WnDL8HxGi1ORFKNi";
    /**
     * Ceiling on tracked profile-session sockets; once connectSocketList reaches it after pruning,
     * further connections are closed right after accept.
     */
    private static final int MAX_SOCKET_CONNECT = 300;
    /**
     * Validity period and unit given to SelfSignedCertGenerator.generate when a new certificate
     * has to be made.
     */
    protected int period;
    protected ChronoUnit unit;
    @NonNull
    protected ProfilerConfig socketInfo;
    private ServerSocket serverSocket;
    @Getter
    private final Map<String, ProfileSession> profileSessions = new ConcurrentHashMap<>();
    private final Map<String, ProfileSessionListener> profileSessionListeners = new ConcurrentHashMap<>();
    @Getter
    private final Map<String, GuardianSession> guardianSessions = new ConcurrentHashMap<>();
    @Getter
    private final Map<Socket, ProfileSession> profileSessions2Socket = new ConcurrentHashMap<>();
    private final Map<String, List<GuardianSessionListener>> guardianSessionListeners = new ConcurrentHashMap<>();
    /**
     * Only profile-session sockets are added, so guardian and transfer connections never count
     * toward MAX_SOCKET_CONNECT; iterating requires holding the list's own lock.
     */
    private final List<Socket> connectSocketList = Collections.synchronizedList(new ArrayList<>());
    @Getter
    private final Map<String, TransferSession> transferSessions = new ConcurrentHashMap<>();
    private final Map<String, TransferSessionListener> transferSessionListeners = new ConcurrentHashMap<>();
    /**
     * Read by the accept loop before each accept; the loop runs as long as it stays true.
     */
    private volatile boolean isRunning = true;
    @Autowired
    private GuardianService guardianSocketService;
    @Autowired
    private ProfilerDaemonHandler profilerDaemonHandler;
    @Autowired
    private CertEventPublisher certEventPublisher;
    @Autowired
    private GuardianEventPublisher guardianEventPublisher;
    @Autowired
    private PhysicalGuardianRepository physicalGuardianRepository;

    /**
     * The thread is marked as a daemon so it does not keep the JVM alive, and it is not started
     * here.
     */
    public ProfilerDaemon(
            @Autowired ThorServerProperties properties,
            @Value("${thor.cert.period.value}") int period,
            @Value("${thor.cert.period.unit}") ChronoUnit unit
     ) {
        this.socketInfo = properties.getProfiler();
        this.period = period;
        this.unit = unit;

        setDaemon(true);
        super.setName("profiler-daemon");
    }

    /**
     * The thread starts only after field injection because run uses the autowired handler and
     * publishers, which are still null while the constructor runs.
     */
    @PostConstruct
    private void startAfterInjection() {
        start();
    }

    @Override
    public void run() {
        // The order matters: listenBioSockets opens the keystore from the pki directory, so the
        // keystore must already exist and be valid.
        checkAndInitPkiIfNot();
        listenBioSockets();
    }

    public Optional<InetAddress> getBindAddress(ProfilerConfig socketInfo) {
        return profilerDaemonHandler.getBindAddress(socketInfo.getHost());
    }

    /**
     * <p>check pki status.
     *
     * <p>setup profiler through PKI if it's not yet so.
     */
    private void checkAndInitPkiIfNot() {
        // If either the pki path or the password is missing, the run thread ends with an exception
        // before any socket is opened.
        Objects.requireNonNull(socketInfo.getPki(), "not found pki data dir.");
        String password = LayeredEncryptors
                .getOrGenerateKey(SERVER_KEY_ID, socketInfo.getPki());
        Objects.requireNonNull(password, "failed of generating key store password.");
        char[] passwordArr = password.toCharArray();
        if (!SelfSignedCertGenerator
                .validate(socketInfo.getPki(), passwordArr, socketInfo.getHost())) {
            log.warn("none valid certificate and keystore are found for profiler communication over tls.");
            log.info("generating it.");

            try {
                SelfSignedCertGenerator
                        .generate(socketInfo.getPki(), passwordArr, socketInfo.getHost(), period, unit);
                // A successful generation is announced through certEventPublisher; if the
                // certificate is already valid, no event is published.
                certEventPublisher.publish(new CertGenerateEvent(""));
            } catch (Exception e) {
                log.warn("generate certificate failed", e);
                // The password copies are wiped here because the throw skips the cleanup at the
                // end of the method.
                Arrays.fill(passwordArr, '\0');
                SensitiveInfoUtil.cleanSensitiveInfo(password);
                // The SecurityException ends the run thread, so the server never listens when a
                // certificate cannot be made.
                throw new SecurityException("generate certificate failed for "
                        + socketInfo.getHost() + ".", e);
            }
        }
        SensitiveInfoUtil.cleanSensitiveInfo(password);
        Arrays.fill(passwordArr, '\0');
    }

    private void listenBioSockets() {
        String password = LayeredEncryptors.getOrGenerateKey(SERVER_KEY_ID,
                socketInfo.getPki());
        char[] passwordArr = password.toCharArray();
        // The String copy is cleared right after the char array is taken, and the array is zeroed
        // once the factory is built.
        SensitiveInfoUtil.cleanSensitiveInfo(password);
        String keystore = Paths.get(socketInfo.getPki(), SERVER_KEY_STORE_FILE)
                .toAbsolutePath().toString();
        Optional<ServerSocketFactory> serverSocketFactory = SslEngineFactory.getInstance()
                .getSslServerSocketFactory(keystore, passwordArr);
        Arrays.fill(passwordArr, '\0');
        // If no factory is available, only an error is logged and the thread ends without
        // listening.
        serverSocketFactory.ifPresentOrElse(socketFactory -> {
            try {
                Optional<InetAddress> inetAddressOptional = getBindAddress(socketInfo);
                // The backlog is 100. An empty bind address is passed as null, which makes the
                // socket accept on all local addresses.
                serverSocket = socketFactory.createServerSocket(socketInfo.getPort(),
                        100, inetAddressOptional.isEmpty() ? null : inetAddressOptional.get());
                // The receive buffer is 5 * 1024 * 1024 = 5,242,880 bytes.
                serverSocket.setOption(StandardSocketOptions.SO_RCVBUF, 5 * 1024 * 1024);
            } catch (IOException e) {
                log.error("server Exception. stack trace : ", e);
                return;
            }
            if (serverSocket instanceof SSLServerSocket) {
                SSLServerSocket sslServerSocket = (SSLServerSocket) serverSocket;
                sslServerSocket.setEnabledProtocols(SslEngineFactory.ENABLED_PROTOCOLS);
                // Only the first entry of ENABLED_CIPHER_SUITES is checked for support; if it is
                // missing, the socket keeps its default suites and only an error is logged.
                boolean isContains =
                        Arrays.asList(sslServerSocket.getSupportedCipherSuites()).contains(SslEngineFactory.ENABLED_CIPHER_SUITES[0]);
                if (isContains) {
                    sslServerSocket.setEnabledCipherSuites(SslEngineFactory.ENABLED_CIPHER_SUITES);
                } else {
                    log.error("The cipher suites doesn't support");
                }
            }
            // This call blocks for the rest of the thread's life.
            acceptSessionResponse();
        }, () -> log.error("Failed to get ServerSocketFactory instance"));
    }

    private void acceptSessionResponse() {
        // A failure on one connection, including in accept itself, is logged and the loop goes on
        // to the next accept.
        while (isRunning) {
            try {
                Socket clientSocket = serverSocket.accept();
                final InetAddress address = clientSocket.getInetAddress();
                // Stale sockets are pruned before counting so that they free their slots against
                // the limit.
                checkSocketAlive();
                if (connectSocketList.size() >= MAX_SOCKET_CONNECT) {
                    log.info("Number of current webSocket connections : {}", connectSocketList.size());
                    clientSocket.close();
                    continue;
                }
                clientSocket.setKeepAlive(true);
                // Reading the session type, and so the TLS handshake on first I/O, happens on a
                // pool thread, so a slow client cannot hold up accept.
                ThorThreadPoolUtils.getInstance().execute(() -> handleSessionResponse(clientSocket, address));
            } catch (Exception e) {
                log.error("failed to handle incoming connection. stack trace : ", e);
            }
        }
    }

    private void checkSocketAlive() {
        // sockets whose profile session has been silent too long count as closed
        List<Socket> cloasedSocketList = new ArrayList<>();
        for (Map.Entry<Socket, ProfileSession> entry : profileSessions2Socket.entrySet()) {
            // Example: a last message at 10,000 ms checked at 13,001 ms gives 3,001 > 3000, so the
            // socket is marked. Marking only removes it from the count; the socket and its map
            // entry are left as they are.
            if (System.currentTimeMillis() - entry.getValue().getLastMesTime() > 3000) {
                cloasedSocketList.add(entry.getKey());
            }
        }
        // Iterating a synchronizedList requires holding its monitor by hand; without it, a
        // concurrent add from handleProfileSession could break the iteration.
        synchronized (connectSocketList) {
            Iterator<Socket> iterator = connectSocketList.iterator();
            while (iterator.hasNext()) {
                Socket next = iterator.next();
                if (next.isClosed() || cloasedSocketList.contains(next)) {
                    iterator.remove();
                }
            }
        }
    }

    private void handleSessionResponse(Socket clientSocket, InetAddress address) {
        if (!clientSocket.isConnected()) {
            return;
        }
        // The handshake listener only logs the negotiated cipher suite.
        if (clientSocket instanceof SSLSocket sslSocket) {
            sslSocket.addHandshakeCompletedListener((HandshakeCompletedEvent event) -> log.info(
                    "handshake is completed. cipher suite {}", event.getCipherSuite()));
        }
        WireIo wireIo = new WireIo(clientSocket);
        handleSessionResponse(wireIo, address, clientSocket);
    }

    private void handleSessionResponse(@NonNull WireIo wireIo,
                                       InetAddress address,
                                       Socket clientSocket) {
        // Only the first SessionResponse decides how the connection is used from then on; the
        // WireIo is handed to the session object built for that type.
        wireIo.receiveMessage(SessionResponse.getDefaultInstance(), response -> {
            log.info("start to receive reported session: {}", response.toString());
            switch (response.getType()) {
                case ENABLER:
                    handleGuardianSession(wireIo, address, response);
                    break;
                case PROFILE:
                    // The agent id comes from gid and vid, matching the key that
                    // addProfileSessionListener(gid, vid, ...) registers under.
                    handleProfileSession(ProfilingAgentInfo.getId(response.getGid(), response.getVid()),
                            new ProfileSession(wireIo), clientSocket);
                    break;
                case TRANSFER:
                    handleTransferSession(response.getGid(), new TransferSession(wireIo));
                    break;
                default:
                    // An unknown session type closes the wire straight away.
                    if (wireIo != null) {
                        wireIo.terminate();
                    }
                    break;
            }
            return false;
        });
    }

    private void handleGuardianSession(WireIo wireIo, InetAddress address,
                                       SessionResponse response) {
        String gid = response.getGid();
        // The event is published for every incoming guardian session, before any listener or id
        // check.
        guardianEventPublisher.publish(new GuardianSessionEvent("", wireIo, address, response));
        GuardianSession session = new GuardianSession(wireIo, address, response);
        List<GuardianSessionListener> listeners = guardianSessionListeners.get(gid);
        // With no listener for this exact gid, the session is kept only if a registered gid is a
        // prefix of it and a CONNECTED physical guardian's id is also a prefix. If the first check
        // fails, the guardian gets DESTRUCT and the session is terminated. If only the second
        // check fails, the method returns without sending a command.
        if (listeners == null || listeners.isEmpty()) {
            boolean isExistGuardianId = false;
            if (!validGuardianIdWhenNoListener(gid)) {
                log.warn("failed. upcoming guardian session {} is not listened, drop it.", gid);
                session.execute(EnablerCommand.newBuilder()
                                .setType(EnablerCommandType.DESTRUCT).build(),
                        responseTmp -> log.info("success close guardian session"),
                        ex -> log.info("failed to close guardian session {}", ex.getMessage()));
                session.terminate();
                return;
            }
            isExistGuardianId = checkGuardianId(gid);
            if (!isExistGuardianId) {
                return;
            }
            log.info("special guardian session. guardian gid : {}", gid);
            // A logging listener is registered under this gid, so later state changes of this
            // session are recorded and later registrations share the same list.
            listeners = guardianSessionListeners.computeIfAbsent(gid, key -> new ArrayList());
            listeners.add((state, ses) -> log.info(
                    "special guardian session. guardian gid : {}, state is changed to {}", gid, state));
        }

        // A new session for a gid that is already present replaces the stored one in the map.
        guardianSessions.put(gid, session);
        listeners.forEach(listener -> listener.onStateChanged(GuardianState.CONNECTED, session));

        addGuardianSessionListener(gid, session, listeners);
        // The per-gid compress count stays in CompressUtil until a removal state or
        // removeGuardianSessionListener clears it.
        CompressUtil.guardianSplitCountMap.put(gid, response.getFileCompressCount());
    }

    private boolean validGuardianIdWhenNoListener(String gid) {
        boolean result = false;
        Set<String> gids = new HashSet<>(guardianSessionListeners.keySet());
        for (String existedGid : gids) {
            // This is a prefix test: with "abc" registered, "abcd" passes and "ab" does not.
            if (gid.startsWith(existedGid)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private boolean checkGuardianId(String gid) {
        boolean isExistGuardianId = false;
        // Reads every physical guardian from the repository on each call and checks each one,
        // without stopping at the first match.
        Set<PhysicalGuardian> physicalGuardians = new HashSet<>(physicalGuardianRepository
                .findAll());
        for (PhysicalGuardian guardian : physicalGuardians) {
            if (guardian.getState() == GuardianRunningState.CONNECTED && gid
                    .startsWith(guardian.getPhysicalId())) {
                isExistGuardianId = true;
            }
        }
        return isExistGuardianId;
    }

    private void addGuardianSessionListener(String gid, GuardianSession session,
            List<GuardianSessionListener> listeners) {
        // The session listener first cleans up on the four removal states and then forwards every
        // state to the shared listener list of this gid.
        session.addSessionListener((state, ses) -> {
            log.info("guardian {} session state is changed to {}", gid, state);
            switch (state) {
                case ERROR:
                case TERMINATED:
                case UNDEPLOYED:
                case DISCONNECTED:
                    GuardianSession removeSession = guardianSessions.remove(gid);
                    CompressUtil.guardianSplitCountMap.remove(gid);
                    // remove returns null if the session was already taken out, so terminate and
                    // the agent unloading run only once for the stored session.
                    if (removeSession != null) {
                        log.info("guardian {} session terminate", gid);
                        removeSession.terminate();
                        unloadAgentWhenGuardianRemove(gid);
                    }
                    break;
                default:
                    break;
            }
            try {
                // An exception from one listener stops notification of the listeners after it; it
                // is logged and does not reach the session.
                listeners.forEach(listener -> listener.onStateChanged(state, ses));
            } catch (Exception e) {
                log.warn("failed to notify guardian {} state {}, stack trace : ",
                        gid, state, e);
            }
        });
    }

    private void unloadAgentWhenGuardianRemove(String gid) {
        Set<String> keys = profileSessions.keySet();
        for (String key : keys) {
            if (Objects.nonNull(key) && key.startsWith(gid + "|")) {
                // Example: with gid "g1" and key "g1|v7", the agent "v7" is unloaded for guardian
                // "g1".
                guardianSocketService.unloadProfilingAgent(gid, key.replace(gid + "|", ""));
            }
        }
    }

    private void handleTransferSession(String gid, TransferSession session) {
        // The session is stored before the wait, so addTransferSessionListener called during the
        // retries can also find it.
        transferSessions.put(gid, session);
        int retries = 0;
        final int maxRetries = 3;
        boolean isListenersFound = false;
        TransferSessionListener listener = null;
        // A missed lookup sleeps 300 ms and retries; after three misses (about 900 ms), the fourth
        // miss terminates the session, which stays in transferSessions.
        while (!isListenersFound && retries <= maxRetries) {
            listener = transferSessionListeners.get(gid);
            if (Objects.isNull(listener)) {
                retries = retries + 1;
                log.debug("handle transfer session, listener not found, retries: {}", retries);
                if (retries > maxRetries) {
                    session.terminate();
                    return;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.warn("handle transfer session, listener not found, thread sleep exception, ex: {}", e);
                }
                continue;
            }
            isListenersFound = true;
        }
        // The listener is never null here, because the loop exits either by finding it or by
        // returning.
        listener.onTransferOnline(session);
    }

    /**
     * Any profile session that no listener claims is terminated; an accepted session is counted,
     * linked to its socket and stored before the listener is told it is ready.
     */
    private void handleProfileSession(String aid, ProfileSession session, Socket clientSocket) {
        ProfileSessionListener listener = profileSessionListeners.get(aid);
        if (listener == null) {
            log.warn("failed. upcoming guardian session {} is not listened, drop it.", aid);
            session.terminate();
            return;
        }
        if (session != null) {
            session.setAid(aid);
        }
        // The socket counts toward MAX_SOCKET_CONNECT only after a listener accepts the session.
        connectSocketList.add(clientSocket);
        profileSessions2Socket.put(clientSocket, session);
        // A newer session for the same agent id replaces the stored one.
        profileSessions.put(aid, session);
        listener.onReadyForProfiling(session);
    }

    public void addProfileSessionListener(String gid, String vid, ProfileSessionListener listener) {
        addProfileSessionListener(ProfilingAgentInfo.getId(gid, vid), listener);
    }

    /**
     * A null listener is ignored. A new listener replaces any earlier one for the aid, and if the
     * agent is already connected it is told at once.
     */
    private void addProfileSessionListener(String aid, ProfileSessionListener listener) {
        if (listener == null) {
            return;
        }
        profileSessionListeners.put(aid, listener);
        ProfileSession session = profileSessions.get(aid);
        if (session != null) {
            listener.onReadyForProfiling(session);
        }
    }

    /**
     * Both the listener and the session are dropped, and the session is terminated; the socket
     * entries are left in place.
     */
    public void removeProfileSessionListener(String aid) {
        profileSessionListeners.remove(aid);
        ProfileSession session = profileSessions.remove(aid);
        if (session != null) {
            session.terminate();
        }
    }

    /**
     * Listeners for one gid add up in a shared list. If the guardian is already connected, the new
     * listener gets CONNECTED at once, and another session listener is attached that forwards to
     * the whole list.
     */
    public void addGuardianSessionListener(String gid, GuardianSessionListener listener) {
        if (listener == null) {
            return;
        }
        List<GuardianSessionListener> listeners = guardianSessionListeners
                .computeIfAbsent(gid, key -> new ArrayList<>());
        listeners.add(listener);

        GuardianSession session = guardianSessions.get(gid);
        if (session != null) {
            listener.onStateChanged(GuardianState.CONNECTED, session);
            addGuardianSessionListener(gid, session, listeners);
        }
    }

    /**
     * Drops all listeners for the gid, then terminates the stored session and clears its
     * listeners, so later state changes reach no one.
     */
    public void removeGuardianSessionListener(String gid) {
        guardianSessionListeners.remove(gid);
        GuardianSession session = guardianSessions.remove(gid);
        CompressUtil.guardianSplitCountMap.remove(gid);
        if (session != null) {
            session.terminate();
            session.getSessionListeners().clear();
        }
    }

    public void addTransferSessionListener(String rid, TransferSessionListener listener) {
        if (listener == null) {
            return;
        }
        transferSessionListeners.put(rid, listener);
        TransferSession session = transferSessions.get(rid);
        if (session != null) {
            listener.onTransferOnline(session);
        }
    }

    /**
     * An exception while terminating is logged and not passed on; the listener and the session are
     * removed from the maps before terminating.
     */
    public void removeTransferSessionListener(String tid) {
        transferSessionListeners.remove(tid);
        TransferSession session = transferSessions.remove(tid);
        if (session != null) {
            try {
                session.terminate();
            } catch (Exception ex) {
                log.warn("failed to remove transfer session {}. stack trace : ", tid, ex);
            }
        }
    }

    public GuardianSession getGuardianSession(String gid) {
        return guardianSessions.get(gid);
    }

    /**
     * Returns a copy, so later changes to the live session map do not show up in it.
     */
    public Set<String> getGuardianSessionGids() {
        return new HashSet<>(guardianSessions.keySet());
    }

    public TransferSession getTransferSession(String gid) {
        return transferSessions.get(gid);
    }

    public ProfileSession getAgentSession(String aid) {
        return profileSessions.get(aid);
    }

    /**
     * Builds the same agent id as the profile session dispatch, so a gid and vid pair finds its
     * session.
     */
    public ProfileSession getAgentSession(String gid, String vid) {
        return profileSessions.get(ProfilingAgentInfo.getId(gid, vid));
    }
}
