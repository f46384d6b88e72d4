/*
 * Starts a guardian process. It parses the arguments and stops if no profiler server is
 * configured, checks for a Kubernetes master only when not on Java 8, and aborts if ps shows the
 * guardian key more than once. It then connects to the profiler server, starts a GuardianWorker on
 * the socket and sends a SessionResponse handshake. A shutdown hook later removes pods on a
 * master, files in containers and the guardian home directory. config, socketInfo, isFirst and
 * isK8SMaster are static fields filled by main and read by connect and destruct, so main must run
 * first.
 */
package com.huawei.thor.guardian;

import com.huawei.thor.guardian.cmd.CmdExecutor;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.util.CompressUtil;
import com.huawei.thor.guardian.util.ContainerUtil;
import com.huawei.thor.guardian.util.GuardianThreadPoolUtils;
import com.huawei.thor.guardian.util.K8sUtil;
import com.huawei.thor.guardian.util.ThorGuardianAppConfig;
import com.huawei.thor.profiler.ProfilerSocketInfo;
import com.huawei.thor.profiler.client.ConnectCallback;
import com.huawei.thor.profiler.client.ProfilerSocketClient;
import com.huawei.thor.profiler.message.SessionResponse;
import com.huawei.thor.profiler.message.SessionType;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.wire.WireIo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * guardian main
 */
@Slf4j
public class ThorGuardianApp {

    /**
     * configure file.
     */
    private static ThorGuardianAppConfig config;

    /**
     * first connect to profiler server.
     */
    private static boolean isFirst = true;

    /**
     * profiler server socket info.
     */
    private static ProfilerSocketInfo socketInfo;

    /**
     * This constant defines the guardian enable environment.
     */
    private static final String JDK_8_KEY = "1.8.0";

    /**
     * This constant defines the guardian process key,
     * which is used to verify whether the current process is guardian process.
     */
    private static final String GUARDIAN_PROCESS_KEY = "DTHOR_GUARDIAN_DIR";

    /**
     * Check if it is in the K8S Master.
     */
    private static boolean isK8SMaster = false;

    /**
     * start guardian main
     *
     * @param args cl params
     */
    public static void main(String[] args) {
        config = ThorGuardianAppConfig.parse(args);
        socketInfo = config.getProfilerSocketInfo();
        if (socketInfo == null) {
            log.info("no profiler server is configured. exiting...");
            return;
        }
        // java.version is matched as a substring of "1.8.0": "1.8.0_292" matches, "11.0.2" does
        // not. On Java 8 isK8SMaster stays false, so destruct never deletes pods.
        if (!checkIsRunningJDK8Env()) {
            isK8SMaster = K8sUtil.checkIsK8SMaster();
        }
        // A duplicate guardian throws GuardianException out of main, so connect and the shutdown
        // hook are never reached.
        checkIsConnected();
        // The boolean result is ignored; the hook is registered whether or not the connection
        // succeeded.
        connect();
        // exceptionally turns any failure into false, so join does not throw inside the hook; join
        // holds the shutdown until deletion finishes.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> destruct().exceptionally(ex -> false).join()));
    }

    /**
     * check if env is JDK8 environment.
     */
    private static boolean checkIsRunningJDK8Env() {
        final String version = System.getProperty("java.version");
        log.info("check JDK8Env version: {}", version);
        return version.contains(JDK_8_KEY);
    }

    /**
     * check if the target application is isConnected to other guardian.
     */
    private static void checkIsConnected() {
        // grep matches the pid as plain text; setConnectedNum then counts only lines that also
        // contain the guardian key.
        String command = String.format("ps -ef | grep %s", config.getPid());
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("sh", "-c", command);
            // stderr is merged into stdout, so shell error output is scanned too.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            // Waits at most 30 seconds; the boolean result is not checked, so the output is read
            // either way.
            process.waitFor(30, TimeUnit.SECONDS);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                setConnectedNum(reader);
            }
        } catch (IOException | InterruptedException e) {
            // Both checked exceptions become the unchecked GuardianException, which ends main.
            throw new GuardianException("Failed to check guardian process" + e.getMessage());
        }
    }

    /**
     * Set the number of connected guardian.
     *
     * @param reader reader of guardian process info
     * @throws IOException io exception
     */
    private static void setConnectedNum(BufferedReader reader) throws IOException {
        String line;
        int guardianCount = 0;
        // Example: two matching lines give a count of 2 and throw; one or zero matching lines let
        // startup continue.
        while ((line = reader.readLine()) != null) {
            if (line.contains(GUARDIAN_PROCESS_KEY)) {
                guardianCount++;
            }
        }
        if (guardianCount > 1) {
            throw new GuardianException("The guardian process has been started more than once");
        }
    }

    /**
     * connect to profiler server and start the guardian worker.
     */
    static boolean connect() {
        boolean isConnected = false;
        Socket guardianChannel = null;
        try {
            // Turns the asynchronous connect callback into a blocking result; get() below has no
            // timeout.
            CompletableFuture<WireIo> future = new CompletableFuture<>();
            ProfilerSocketClient.connect(
                    socketInfo,
                    new ConnectCallback() {
                        @Override
                        public void onComplete(WireIo io) {
                            log.info("isConnected to profiler server");
                            future.complete(io);
                        }

                        @Override
                        public void onFailure(Throwable ex) {
                            future.completeExceptionally(ex);
                        }
                    });
            // A connect failure arrives here as an ExecutionException and is handled in the catch
            // below.
            WireIo wireIo = future.get();
            // Kept so the catch block can close the socket if a later step fails.
            guardianChannel = wireIo.getSocket();
            // The worker is started before the handshake is sent.
            GuardianWorker guardianWorker = new GuardianWorker(socketInfo, wireIo, config.getPid(), isK8SMaster);
            guardianWorker.start();

            // The pid is sent as the gid; isFirst is true only until one connect call completes.
            SessionResponse.Builder builder =
                    SessionResponse.newBuilder()
                            .setToken(config.getToken())
                            .setGid(config.getPid())
                            .setName(config.getName())
                            .setIsFirst(isFirst)
                            .setType(SessionType.ENABLER)
                            .setFileCompressCount(CompressUtil.SPLIT_COUNT);
            ContainerUtil.init();
            builder.setIsRunningInContainer(ContainerUtil.isGuardianRunInContainer());
            builder.setContainerId(ContainerUtil.getGuardianContainerId());
            wireIo.sendMessage(builder.build(), null);
            // Both flags are set only after the handshake send, so a failed attempt leaves the
            // next attempt marked first.
            isConnected = true;
            isFirst = false;
            CmdExecutor.setTimeZone();
        } catch (InterruptedException | ExecutionException | NoClassDefFoundError error) {
            // catch java.lang.NoClassDefFoundError to avoid closing the guardian when thor jar is not valid.
            log.error("failed to start guardian worker. stack trace : ", error);
            // Null when the failure came before a WireIo was obtained, so there is nothing to
            // close.
            if (guardianChannel != null) {
                try {
                    guardianChannel.close();
                } catch (IOException e) {
                    log.error("failed to close guardian channel. stack trace : ", e);
                }
            }
        }
        // false after any caught failure; other runtime exceptions propagate to the caller.
        return isConnected;
    }

    /**
     * clean guardian home dir.
     */
    static CompletableFuture<Boolean> destruct() {
        // Pod and container cleanup run synchronously, before the home directory is handled.
        if (isK8SMaster) {
            K8sUtil.deleteAllPods();
        }
        ContainerUtil.deleteAllFilesInAllContainers();
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        File jarDir = FileUtils.findJarDir(GuardianWorker.class).orElse(null);
        if (jarDir == null) {
            future.completeExceptionally(new GuardianException("guardian home dir cannot be located."));
            return future;
        }
        // The guardian home is the parent of the jar directory: a jar dir /opt/guardian/lib gives
        // /opt/guardian.
        File guardianHomeDir = jarDir.getParentFile();
        if (guardianHomeDir != null && guardianHomeDir.canRead()) {
            // File.delete removes only an empty directory, so a populated home returns false and
            // falls through to rm.
            boolean isDeleted = guardianHomeDir.delete();
            future = CompletableFuture.completedFuture(isDeleted);
            if (!isDeleted) {
                // Chained on an already completed future, so the rm step runs asynchronously on
                // the guardian pool.
                future = deleteGuardianFiles(future, guardianHomeDir);
            }
            return future;
        }
        // A missing parent or an unreadable home gives a failed future, which the shutdown hook
        // maps to false.
        future.completeExceptionally(new GuardianException("guardian home dir is not accessible."));
        return future;
    }

    /**
     * delete all files and directories using rm command.
     *
     * @param future         the dependent CompletableFuture
     * @param guardianHomeDir the guardian home dir
     * @return whether the operate is executed successfully
     */
    static CompletableFuture<Boolean> deleteGuardianFiles(
            CompletableFuture<Boolean> future, File guardianHomeDir) {
        // The completed value is not used; the rm step runs whenever this is reached.
        return future.thenCompose(
                completed ->
                        CompletableFuture.supplyAsync(
                                () -> {
                                    try {
                                        // The canonical path resolves ".." and symlinked parents
                                        // before the name and link checks.
                                        String homeDirCanonicalPath = guardianHomeDir.getCanonicalPath();
                                        if (!canDeleteGuardianFiles(homeDirCanonicalPath)) {
                                            // When the path fails the checks the future completes
                                            // with false and rm is never run.
                                            return false;
                                        }
                                        ProcessBuilder processBuilder = new ProcessBuilder();
                                        // The path is a separate argument, not passed through a
                                        // shell, so spaces in it do not split it.
                                        processBuilder.command("rm", "-r", "-f", homeDirCanonicalPath);
                                        processBuilder.redirectErrorStream(true);
                                        Process process = processBuilder.start();
                                        String error;
                                        process.waitFor(30, TimeUnit.SECONDS);
                                        try (InputStream errStream = process.getInputStream();
                                             Scanner scanner =
                                                     new Scanner(errStream, StandardCharsets.UTF_8.name())) {
                                            // The "\\A" delimiter makes next() return the whole
                                            // stream as one token; empty output gives "".
                                            error = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                                        } catch (IOException e) {
                                            throw new GuardianException(e.getMessage());
                                        }
                                        // A non-zero exit throws with rm's merged output as the
                                        // message, completing the future exceptionally.
                                        final boolean isSuccess = process.exitValue() == 0;
                                        if (!isSuccess) {
                                            throw new GuardianException(error);
                                        }
                                        return true;
                                    } catch (IOException | SecurityException | InterruptedException e) {
                                        log.warn("failed to destroy Guardian. stack trace : ", e);
                                        // Rethrown unchecked so the failure completes the future
                                        // exceptionally rather than returning false.
                                        throw new GuardianException("destroy Guardian failed, reason: " + e.getMessage());
                                    }
                                },
                                GuardianThreadPoolUtils.getInstance().getThreadPool()));
    }

    /**
     * To delete folders and files by path, Guardian need to obey the following rules:
     * the path to be deleted must contain 'guardian'.
     * the path cannot be a symbolic link.
     *
     * @param path the target path.
     * @return whether path meets the safety requirements.
     */
    static boolean canDeleteGuardianFiles(String path) {
        // Case-sensitive substring test: "/opt/thor-guardian" passes, "/opt/Guardian" fails.
        if (!path.contains("guardian")) {
            return false;
        }
        // Tests only the final path element; a path that is itself a symbolic link is refused.
        if (Files.isSymbolicLink(Paths.get(path))) {
            return false;
        }
        return true;
    }
}
