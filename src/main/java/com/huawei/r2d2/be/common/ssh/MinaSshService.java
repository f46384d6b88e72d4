/*
 * Opens SSH sessions to remote hosts with Apache MINA SSHD, checks each host's key fingerprint
 * before authenticating, runs commands and bundled shell scripts, and uploads files over SFTP. One
 * shared SshClient is configured and started in the constructor, and every connection comes from
 * it. Before authenticating, connect compares the caller's expected fingerprint with one read over
 * a separate throwaway connection, then logs in by password or by the private key in the home
 * directory of the user running this JVM. executeShell first probes the remote login shell, builds
 * an environment prefix suited to it, and then pipes the script's bytes to `bash -s` on stdin.
 * Sessions returned by connect belong to the caller, who closes them through disconnectSession.
 */
package com.huawei.r2d2.be.common.ssh;

import com.huawei.r2d2.be.guardian.DeployEnvVariableName;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.util.VmUtil;
import com.huawei.thor.profiler.util.SensitiveInfoUtil;
import com.huawei.thor.profiler.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.client.fs.SftpFileSystem;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class MinaSshService implements BaseSshService {
    /**
     * Started once in the constructor; since all callers share it, any change to its factories
     * affects every connection made while that change is in place.
     */
    private SshClient sshClient;
    /**
     * Held around connect-and-authenticate in both connect paths, so the temporary switch to
     * password-only authentication in connect cannot reach another thread's connection.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Login name of the OS user that started this JVM; connectPassFree uses it to pick the private
     * key path.
     */
    private String javaPerfStartUser = "";

    public MinaSshService() {
        sshClient = SshClient.setUpDefaultClient();
        // Makes KeyUtils fingerprints MD5-based, which is why readFingerprintFromPromptMessage
        // strips an "MD5:" prefix from them.
        KeyUtils.setDefaultFingerPrintFactory(BuiltinDigests.md5);
        // Only ECDSA, Ed25519 and RSA-with-SHA-2 host key signatures are offered; a server
        // supporting none of them cannot complete key exchange.
        sshClient.setSignatureFactories(Arrays.asList(
                BuiltinSignatures.nistp256,
                BuiltinSignatures.nistp384,
                BuiltinSignatures.nistp521,
                BuiltinSignatures.ed25519,
                BuiltinSignatures.ed25519_cert,
                BuiltinSignatures.rsaSHA256,
                BuiltinSignatures.rsaSHA512));
        // Only CTR-mode AES ciphers are offered.
        sshClient.setCipherFactories(Arrays.asList(
                BuiltinCiphers.aes128ctr,
                BuiltinCiphers.aes192ctr,
                BuiltinCiphers.aes256ctr));
        sshClient.setMacFactories(Arrays.asList(
                BuiltinMacs.hmacsha256,
                BuiltinMacs.hmacsha512));
        // A single key exchange is offered, DH group exchange with SHA-256, wrapped by DH2KEX into
        // client-side factories; a server that lacks it fails negotiation.
        sshClient.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(
                false,
                Collections.singletonList(BuiltinDHFactories.dhgex256),
                ClientBuilder.DH2KEX));
        // The client must be started before any connect call on it.
        sshClient.start();
        // 获取java进程的pid以及用户
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // The runtime name is conventionally "pid@hostname", so for "12345@host" the part before
        // '@' is "12345".
        String pid = runtimeMXBean.getName().split("@")[0];
        final Optional<String> userName = VmUtil.getStartUserNameByPid(pid);
        // Optional.get throws when the user cannot be resolved, so the service then fails to
        // construct.
        javaPerfStartUser = userName.get();
        log.info("JAVA_PERF_START_USRER : {}", javaPerfStartUser);
    }

    @Override
    public String readFingerprint(SshConfig sshConfig) {
        long methodStartTimeStamp = System.currentTimeMillis();
        // Keeps the session reference beyond the try-with-resources block, so its server key can
        // still be read in finally after the session is closed.
        ClientSession sessionForFinger = null;
        String message = "";
        String fingerprint;
        try (ClientSession session = sshClient.connect(sshConfig.getUser(), sshConfig.getHost(), sshConfig.getPort())
                .verify(CONNECTION_TIME_OUT_IN_MILLISECONDS)
                .getSession()) {
            sessionForFinger = session;
            // No password or key was added, so this step is expected to fail; only its message is
            // kept, and it decides the error reported if no server key was obtained.
            session.auth().verify(25000L);
        } catch (IOException e) {
            message = e.getMessage();
        } finally {
            fingerprint = readFingerprintFromPromptMessage(sessionForFinger, message, methodStartTimeStamp)
                    .orElse(null);
        }
        return fingerprint;
    }

    /**
     * Pads the elapsed time since methodStartTimeStamp to at least 10 s: started at 0 and called
     * at 3000 ms, it sleeps 7000 ms; at 12000 ms it does not sleep at all; an interruption is
     * logged and ends the wait early.
     */
    private static void keepTimeConsistent(long methodStartTimeStamp) {
        // start 方法执行的时间
        if (System.currentTimeMillis() - methodStartTimeStamp < 10000L) {
            try {
                Thread.sleep(Math.max(
                        (methodStartTimeStamp + 10000L - System.currentTimeMillis()),
                        0L));
            } catch (InterruptedException ex) {
                log.warn("failed to read Finger because of {}", ex.getMessage());
            }
        }
    }

    @Override
    public LocalSshSession connect(SshConfig sshConfig) {
        if (sshConfig.isPasswordFree()) {
            return connectPassFree(sshConfig);
        }
        checkFingerprint(sshConfig);

        ClientSession clientSession = null;
        // A null password only logs a warning; the connection attempt still goes ahead.
        if (Objects.isNull(sshConfig.getPassword())) {
            log.warn("ssh password is null. host : *******");
        }
        String password = null;
        try {
            lock.lock();
            // Narrows the shared client to password authentication while the lock is held; finally
            // restores the default factories before unlocking, so the change never outlives this
            // call.
            sshClient.setUserAuthFactories(Collections.singletonList(UserAuthPasswordFactory.INSTANCE));
            clientSession = sshClient.connect(sshConfig.getUser(), sshConfig.getHost(), sshConfig.getPort())
                    .verify(CONNECTION_TIME_OUT_IN_MILLISECONDS)
                    .getSession();
            // The password is turned into a String to register it with the session; finally hands
            // that String to cleanSensitiveInfo on every path.
            password = String.valueOf(sshConfig.getPassword());
            clientSession.addPasswordIdentity(password);
            clientSession.auth().verify(10_000L);
        } catch (IOException e) {
            // 连接出错时，维护session关闭
            final ClientSession tempSession = clientSession;
            // On failure the partly opened session is closed before rethrowing; an error while
            // closing is only logged.
            Optional.ofNullable(tempSession).ifPresent(session -> {
                try {
                    tempSession.close();
                } catch (IOException exception) {
                    log.error("failed to close session with user. stack trace : ", e);
                }
            });
            log.error("failed to connect with user. stack trace : ", e);
            throw GuardianException.create(
                    e.getMessage(),
                    GuardianErrorCode.DEPLOY_TRANSFER_CHANNEL_FAILED,
                    e);
        } finally {
            sshClient.setUserAuthFactories(SshClient.DEFAULT_USER_AUTH_FACTORIES);
            lock.unlock();
            SensitiveInfoUtil.cleanSensitiveInfo(password);
        }
        // The caller owns the returned session and should close it through disconnectSession.
        return LocalSshSession.builder().session(clientSession).build();
    }

    /**
     * connect with pass free
     */
    private LocalSshSession connectPassFree(SshConfig sshConfig) {
        log.info("connect to {} with PassFree", sshConfig.getHost());
        // For the user "root" the key is /root/.ssh/id_rsa; for any other user, for example "app",
        // it is /home/app/.ssh/id_rsa.
        String privateKeyPath = "/root/.ssh/id_rsa";
        // 默认私钥文件使用java进程的启动用户路径，默认情况下就是使用/root/.ssh/id_rsa
        if (!javaPerfStartUser.equals("root")) {
            privateKeyPath = "/home/" + javaPerfStartUser + "/.ssh/id_rsa";
        }
        if (!Files.exists(Paths.get(privateKeyPath))) {
            // A missing key file is reported as a bad request naming the path, before any network
            // connection is made.
            throw new ThorException(ErrorCode.DEPLOY_SSH_FILE_NOT_FOUND, HttpStatus.BAD_REQUEST, null,
                    Arrays.asList(privateKeyPath));
        }
        // Writes the resolved key path back into the caller's config object.
        sshConfig.setPrivateKeyPath(privateKeyPath);

        checkFingerprint(sshConfig);
        ClientSession clientSession = null;
        try {
            lock.lock();
            // 读密钥文件
            FileKeyPairProvider keyPairProvider = new FileKeyPairProvider(Paths.get(sshConfig.getPrivateKeyPath()));
            // Both the connect and the auth steps are bounded to 10 s here, unlike the
            // configurable timeout used for the connect step in connect.
            clientSession = sshClient.connect(sshConfig.getUser(), sshConfig.getHost(), sshConfig.getPort())
                    .verify(10L, TimeUnit.SECONDS)
                    .getSession();
            clientSession.setKeyIdentityProvider(keyPairProvider);
            clientSession.auth().verify(10L, TimeUnit.SECONDS);
        } catch (IOException e) {
            // 关闭session
            final ClientSession tempSession = clientSession;
            Optional.ofNullable(tempSession).ifPresent(session -> {
                try {
                    tempSession.close();
                } catch (IOException exception) {
                    log.error("failed to close session with user. stack trace : ", e);
                }
            });
            log.error("failed to connect with user. stack trace : ", e);
            // Every I/O failure, whether in connect, key loading or auth, becomes one
            // password-free error carrying the key path and the user.
            throw new ThorException(ErrorCode.DEPLOY_SSH_PASSWORD_FREE_ERROR, HttpStatus.BAD_REQUEST, null,
                    Arrays.asList(privateKeyPath, sshConfig.getUser()));
        } finally {
            // This path does not change the auth factories, but it still takes the lock, so it
            // cannot run while connect has them narrowed.
            lock.unlock();
        }
        return LocalSshSession.builder().session(clientSession).build();
    }

    /**
     * Passes only when an expected fingerprint is set and equals the live one. A null expected
     * value fails without contacting the host, and readFingerprint may itself throw its own
     * fingerprint errors.
     */
    private void checkFingerprint(SshConfig sshConfig) {
        if (!Objects.isNull(sshConfig.getFingerprint())
                && sshConfig.getFingerprint().equals(readFingerprint(sshConfig))) {
            return;
        }
        log.error("failed to connect to remote  with user, because check fingerprint failed");
        throw GuardianException.create(
                GuardianErrorCode.DEPLOY_TRANSFER_CHANNEL_FAILED);
    }

    @Override
    public List<String> executeCommand(
            LocalSshSession localSshSession,
            String command,
            GuardianErrorCode errorCode) {
        try {
            String result = localSshSession.getSession().executeRemoteCommand(command);
            return Arrays.asList(result.split(System.lineSeparator()));
        } catch (IOException e) {
            throw GuardianException.create(
                    errorCode,
                    e);
        }
    }

    @Override
    public void executeShell(
            LocalSshSession localSshSession,
            String script,
            Map<DeployEnvVariableName, String> environmentVariables) {
        // Uses the interface's default connect and execution timeouts.
        executeShell(localSshSession, script, environmentVariables, CONNECTION_TIME_OUT_IN_MILLISECONDS,
                EXECUTION_TIME_OUT_IN_MILLISECONDS);
    }

    @Override
    public void executeShell(
            LocalSshSession localSshSession,
            String script,
            Map<DeployEnvVariableName, String> envVariables,
            int connectTimeout,
            int executionTimeOut) {
        // A wrapper without a session is rejected before any channel is opened.
        if (localSshSession.getSession() == null) {
            throw GuardianException.create(GuardianErrorCode.DEPLOY_TRANSFER_CHANNEL_NOT_FOUND_OR_EXPIRED);
        }
        StringBuilder export = new StringBuilder();
        // Must run first: it fills export with the command line that will receive the script.
        checkShell(localSshSession, export, envVariables);

        byte[] scriptArr;
        // The script is a classpath resource name, read fully into memory; a missing resource is
        // reported as a local execution failure.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(script)) {
            if (inputStream == null) {
                throw GuardianException.create(GuardianErrorCode.DEPLOY_SCRIPTS_EXECUTION_LOCAL_FAILED);
            }
            scriptArr = inputStream.readAllBytes();
        } catch (IOException ex) {
            log.error("failed to obtain script", ex);
            throw GuardianException.create(GuardianErrorCode.DEPLOY_SCRIPTS_EXECUTION_LOCAL_FAILED);
        }

        log.info("start exec script : {}", script);
        // The exec command is only the env prefix plus `bash -s`; the script bytes arrive as
        // stdin, so no script file is written on the remote host.
        try (ChannelExec channel = localSshSession.getSession().createExecChannel(export.toString());
             ByteArrayOutputStream out = new ByteArrayOutputStream();
             ByteArrayOutputStream err = new ByteArrayOutputStream();
             ByteArrayInputStream in = new ByteArrayInputStream(scriptArr)) {
            channel.setOut(out);
            channel.setErr(err);
            channel.setIn(in);
            // connectTimeout bounds only the opening of the channel; executionTimeOut is applied
            // afterwards while waiting for the channel to close.
            channel.open().verify(connectTimeout);
            handleShellExecException(channel, executionTimeOut, out, err, script);
        } catch (IOException ex) {
            log.error("failed to execute shell script : {}, stack trace : {}", script, ex);
            // An I/O error whose message mentions "closed" is reported as an unopened channel; all
            // other I/O errors count as local execution failures.
            if (ex.getMessage().contains("closed")) {
                throw GuardianException.create(
                        GuardianErrorCode.CHANNEL_IS_NOT_OPENED,
                        GuardianErrorCode.CHANNEL_IS_NOT_OPENED.getId());
            }
            throw GuardianException.create(GuardianErrorCode.DEPLOY_SCRIPTS_EXECUTION_LOCAL_FAILED);
        }
    }

    /**
     * Runs echo "$SHELL" remotely to learn the login shell. For tcsh, each variable K=v becomes
     * its own line "setenv K 'v' " before "bash -s"; for other shells, variables become inline
     * prefixes, as in "K='v' bash -s". A null map adds nothing but "bash -s".
     */
    private void checkShell(LocalSshSession localSshSession, StringBuilder export,
                            Map<DeployEnvVariableName, String> envVariables) {
        try (ChannelExec channel = localSshSession.getSession().createExecChannel("echo \"$SHELL\"");
             ByteArrayOutputStream out = new ByteArrayOutputStream();
             ByteArrayOutputStream err = new ByteArrayOutputStream()) {
            channel.setOut(out);
            channel.setErr(err);
            channel.open().verify(10_000L);
            // The probe has 10 s to finish; if the channel has not closed by then, a remote
            // timeout is thrown.
            if (channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10_000L)
                    .contains(ClientChannelEvent.TIMEOUT)) {
                throw GuardianException.create(GuardianErrorCode.DEPLOY_SCRIPTS_EXECUTION_REMOTE_TIMEOUT);
            }
            String shell = out.toString();
            // Matches by substring because the echoed output still has its trailing newline.
            if (shell.contains("/bin/tcsh")) {
                Optional.ofNullable(envVariables).ifPresent(env ->
                        env.forEach((key, value) ->
                                export.append("setenv ").append(key.name())
                                        .append(" ").append(quoteShellValue(value)).append(" ")
                                        .append(System.lineSeparator())));
            } else {
                Optional.ofNullable(envVariables).ifPresent(env ->
                        env.forEach((key, value) ->
                                export.append(key.name()).append("=")
                                        .append(quoteShellValue(value)).append(" ")));
            }
            export.append("bash -s ").append(System.lineSeparator());
        } catch (IOException ex) {
            log.error("failed to execute check shell, stack trace : {}", ex);
            throw GuardianException.create(GuardianErrorCode.DEPLOY_SCRIPTS_EXECUTION_LOCAL_FAILED);
        }
    }

    /**
     * Single-quotes the value and replaces each embedded quote with '\'' so that the shell sees it
     * literally: it's becomes 'it'\''s'. A null value becomes the text 'null'.
     */
    private static String quoteShellValue(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private void handleShellExecException(
            ChannelExec channel, int executionTimeOut,
            ByteArrayOutputStream out, ByteArrayOutputStream err, String script) {
        // Waits up to executionTimeOut ms for the channel to close; if a TIMEOUT event comes back,
        // the script is treated as hung.
        if (channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), executionTimeOut)
                .contains(ClientChannelEvent.TIMEOUT)) {
            throw GuardianException.create(GuardianErrorCode.DEPLOY_SCRIPTS_EXECUTION_REMOTE_TIMEOUT);
        }
        String errStr = err.toString();
        // Any stderr output fails the run, even when the exit status is 0; errors that mention
        // bashrc get their own message.
        if (channel.getExitStatus() != 0 || Strings.isNotEmpty(errStr)) {
            if (errStr.contains("bashrc")) {
                log.error("bashrc exec failed, err msg {}", errStr);
                throw GuardianException.create(GuardianErrorCode.DEPLOY_SCRIPTS_EXECUTION_REMOTE_FAILED, "bashrc exec failed!");
            }
            log.error("failed to execute shell script: {}, error: {}", script, errStr);
            throw GuardianException.create(
                    GuardianErrorCode.DEPLOY_SCRIPTS_EXECUTION_REMOTE_FAILED,
                    "failed to execute shell script: " + script + ", error: " + errStr);
        } else {
            String outStr = out.toString();
            // On success, stdout is checked only for a JAVA_HOME notice, which is logged as a
            // warning, not thrown.
            if (outStr.contains("JAVA_HOME is an invalid directory on target guardian")) {
                log.warn("adapted automatically correct JAVA_HOME although {}", outStr);
            }
        }
    }

    @Override
    public void upload(
            LocalSshSession session,
            File source,
            String path,
            boolean isSetPermission,
            int permissions) {
        String newPath = path;
        // A trailing separator marks the path as a directory, so the file is placed inside it
        // under its own name.
        if (!newPath.endsWith(File.separator)) {
            newPath = newPath.concat(File.separator);
        }
        SftpFileSystem sftpFileSystem = null;
        try {
            sftpFileSystem = SftpClientFactory.instance().createSftpFileSystem(session.getSession());
            // A relative path is resolved against the SFTP default directory, and an absolute one
            // replaces it; createDirectories then creates any missing parents.
            Path resolve = sftpFileSystem.getDefaultDir().resolve(newPath);
            Files.createDirectories(resolve);
            // Files.copy is called without options, so an existing target file causes an
            // IOException, which is reported as a transfer failure.
            Files.copy(Paths.get(source.getCanonicalPath()), resolve.resolve(source.getName()));
            // The uploaded file always gets the fixed mode rwxr--r-- (744).
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.OTHERS_READ);
            Files.setPosixFilePermissions(resolve.resolve(source.getName()), perms);
        } catch (IOException ex) {
            log.error("failed to open ssh channel. stack trace : ", ex);
            // Only a too-long message gets its own code; any other I/O failure is a transfer failure.
            if (ex.getMessage().contains("Received message is too long")) {
                throw GuardianException.create(GuardianErrorCode.RECEIVE_TOO_MANY_MESSAGE, "Received message is too long");
            }
            throw GuardianException.create(GuardianErrorCode.DEPLOY_TRANSFER_CHANNEL_FAILED, ex.getMessage());
        } finally {
            // Closes the SFTP file system (its channel) and deregisters it from its provider on
            // every path, so repeated uploads do not accumulate entries.
            Optional.ofNullable(sftpFileSystem)
                    .ifPresent(item -> {
                        try {
                            item.close();
                        } catch (IOException exception) {
                            log.warn("failed to close sftp file system");
                        }
                        item.provider().removeFileSystem(item.getId());
                    });
        }
    }

    @Override
    public void disconnectSession(LocalSshSession session) {
        // A null wrapper is ignored, and a failure while closing is only logged.
        if (session != null) {
            try {
                session.getSession().close();
            } catch (IOException exception) {
                log.warn("ssh session close failed");
            }
        }
    }

    /**
     * Checks are made in order. With no session, connect itself failed: the call is padded to 10 s
     * and the failure message is thrown. With a server key, key exchange succeeded even if auth
     * failed, and "MD5:ab:cd:.." yields "ab:cd:..". Otherwise a key-exchange negotiation message
     * maps to the SSH-key error, and anything else to the generic fingerprint error.
     */
    private Optional<String> readFingerprintFromPromptMessage(ClientSession session, String message, long methodStartTimeStamp) {
        log.info("read fingerprint fromPrompt message is: {}", message);
        Objects.requireNonNull(sshClient, "sshClient is required");
        if (Objects.isNull(session)) {
            // start 方法执行的时间
            keepTimeConsistent(methodStartTimeStamp);
            throw GuardianException.create(
                    GuardianErrorCode.DEPLOY_TRANSFER_CHANNEL_CANNOT_GET_FINGERPRINT,
                    message);

        }
        if (Objects.nonNull(session.getServerKey())) {
            return Optional.ofNullable(KeyUtils.getFingerPrint(session.getServerKey()).replace("MD5:", ""));
        }
        if (Objects.nonNull(message)) {
            if (message.toLowerCase(Locale.ENGLISH).contains("unable to negotiate key exchange")) {
                throw GuardianException.create(GuardianErrorCode.DEPLOY_TRANSFER_CHANNEL_FAILED_SSH_KEY);
            }
        }

        throw GuardianException.create(
                GuardianErrorCode.DEPLOY_TRANSFER_CHANNEL_CANNOT_GET_FINGERPRINT);
    }
}
