/*
 * Deploys and removes a guardian agent on a remote host over SSH. The shared env map is built once
 * from the profiler config and handed to every remote script. Each deploy runs asynchronously
 * while holding the lock on env. It connects, adds per-guardian variables, checks network
 * reachability, CPU and free memory, and runs the cleanup scripts. It then uploads the package and
 * root certificate and runs the util and deploy scripts. The expected SHA-512 checksum of the
 * package is read through LayeredEncryptors, or computed at startup, and checked before an
 * auto-located package is uploaded. Progress states go out through the deploy message service.
 */
package com.huawei.r2d2.be.common.ssh;

import com.huawei.r2d2.be.guardian.DeployEnvVariableName;
import com.huawei.r2d2.be.guardian.DeployMsgService;
import com.huawei.r2d2.be.guardian.GuardianEnvInfo;
import com.huawei.r2d2.be.server.config.ProfilerConfig;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.websocket.event.GuardianDeployState;
import com.huawei.thor.crypto.LayeredEncryptors;
import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.util.Strings;

import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class GuardianDeployService {

    /**
     * Base directory used when env has no THOR_GUARDIAN_DEPLOY_BASE_DIR entry.
     */
    private static final String DEPLOY_BASE_DIR = "/tmp";
    private static final String ARM_ARCH = "aarch64";
    private static final String SYS_ARCH_CMD = "uname -m";
    /**
     * Reads the ID register of the first CPU; checkTargetSysArmSupported runs it only on aarch64
     * hosts.
     */
    private static final String SYS_CPU_IDENTIFICATION_CMD = "cat /sys/devices/system/cpu/cpu0/regs/identification/midr_el1";
    /**
     * Output is in megabytes, which is what checkFreeSize compares against GUARDIAN_USED_MEMORY.
     */
    private static final String SYS_MEMORY_CMD = "free -m";
    private static final String WORK_DIR_NAME_PREFIX = ".thor_guardian";
    private static final String PKI_DIR = "pki";
    private static final String ROOT_CERT_FILE_NAME = "7d9532e2-2201-40e3-b2a3-99ee820d81fc";
    private static final String KEY_ID = "E381954C3C4243C4A0643399539C7AF6";
    private static final String WORKING_KEY_ID = "ecf4c5260d98426dba2cfadfce38b75d";
    /**
     * Minimum "available" memory in megabytes; a host reporting less is rejected.
     */
    private static final int GUARDIAN_USED_MEMORY = 512;
    private final BaseSshService baseSshService;
    private final ThorServerProperties properties;
    /**
     * Prefix of the per-guardian work directory name; the guardian id is appended in
     * appendGuardianDeployEnv. initDeployEnvVariables replaces it, so host a.b and port 80 give
     * ".thor_guardian_a_b_80_".
     */
    private String deployIdPrefix = WORK_DIR_NAME_PREFIX + '_';
    /**
     * Variables passed to every remote script. Deploy and undeploy mutate it, so all use of it
     * happens inside synchronized (env).
     */
    private final Map<DeployEnvVariableName, String> env = new ConcurrentHashMap<>();
    /**
     * Expected uppercase hex SHA-512 of the guardian package; it may be empty when no value could
     * be obtained at startup.
     */
    private String checksum;
    /**
     * Accepted first lines of the CPU identification output; matching is exact string equality, so
     * case and zero padding must match.
     */
    private static final Set<String> KUNPENG_CPU_SUPPORTED = new HashSet<String>() {
        {
            add("0x00000000481fd010");
            add("0x00000000480fd020");
            add("0x00000000480fd030");
            add("0x00000000480fd450");
            add("0x00000000000fd220");
            add("0x00000000480fd220");
            add("0x00000000480fd060");
        }
    };
    private final DeployMsgService deployMsgService;

    @Autowired
    public GuardianDeployService(BaseSshService baseSShService, ThorServerProperties properties,
                                 DeployMsgService deployMsgService) {
        Objects.requireNonNull(baseSShService, "ssh service is required");
        Objects.requireNonNull(properties, "properties is required");
        this.baseSshService = baseSShService;
        this.properties = properties;

        // Runs before the checksum init, and both read properties.getProfiler().
        initDeployEnvVariables(properties.getProfiler());

        // init the package key one time
        this.checksum = initPkgCheckSumIfNot();
        this.deployMsgService = deployMsgService;
    }


    /**
     * Copies same-named bean properties from the env info onto a fresh SshConfig.
     */
    private static SshConfig toSshConfig(GuardianEnvInfo env) {
        SshConfig config = new SshConfig();
        BeanUtils.copyProperties(env, config);
        return config;
    }

    /**
     * Streams the file in 4096-byte blocks into SHA-512 and returns 128 uppercase hex characters.
     * On a read or algorithm failure it logs and returns "", which callers treat as no checksum.
     */
    private static String checksumOfFile(String path) {

        MessageDigest digest = null;
        String result = "";
        try (FileInputStream fis = new FileInputStream(path)) {
            digest = MessageDigest.getInstance("SHA-512");
            // Using MessageDigest update() method to provide input
            byte[] block = new byte[4096];
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = fis.read(block)) > 0) {
                digest.update(block, 0, length);
            }
            result = DatatypeConverter.printHexBinary(digest.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            log.warn("failed to get the check sum of the guardian related files {}. e.getMessage() : {}",
                    path, e.getMessage());
            log.error("failed to get the check sum. stack trace : ", e);
        }
        return result;
    }

    /**
     * With a profiler config, host and port go into both the prefix and env. Without one, only the
     * local host address is used and the prefix has no port. An UnknownHostException is only
     * logged and leaves the default prefix.
     */
    private void initDeployEnvVariables(ProfilerConfig profileServerInfo) {
        try {
            if (profileServerInfo != null) {
                String host = profileServerInfo.getHost();
                String port = String.valueOf(profileServerInfo.getPort());
                // Dots become underscores so the host fits in a directory name.
                deployIdPrefix = WORK_DIR_NAME_PREFIX + '_' + host.replace('.', '_') + '_' + port + '_';
                env.put(DeployEnvVariableName.THOR_GUARDIAN_DEPLOY_BASE_DIR, profileServerInfo.getGuardianDestDir());
                env.put(DeployEnvVariableName.THOR_SERVER_IP, host);
                env.put(DeployEnvVariableName.THOR_SERVER_PORT, port);
                env.put(DeployEnvVariableName.THOR_SERVER_EXTERNAL_IP, profileServerInfo.getExternalHost());
                env.put(DeployEnvVariableName.THOR_SERVER_EXTERNAL_PORT,
                        String.valueOf(profileServerInfo.getExternalPort()));
            } else {
                InetAddress address = InetAddress.getLocalHost();
                if (address != null) {
                    String host = address.getHostAddress();
                    env.put(DeployEnvVariableName.THOR_SERVER_IP, address.getHostAddress());
                    deployIdPrefix = WORK_DIR_NAME_PREFIX + '_' + host.replace('.', '_') + '_';
                }
            }
        } catch (UnknownHostException e) {
            log.warn("failed to get local address. e.getMessage : {}", e.getMessage());
        }


    }

    /**
     * No package path is given, so the package is located automatically and its checksum is
     * validated before upload.
     */
    public CompletableFuture<Boolean> deploy(GuardianEnvInfo config) {
        return internalDeploy(config, Optional.empty());
    }

    /**
     * Delegates to the SSH service using the converted connection settings.
     */
    public String readFingerprint(GuardianEnvInfo config) {
        return baseSshService.readFingerprint(toSshConfig(config));
    }

    /**
     * An explicit package path skips location and checksum validation. The future completes with
     * true, or exceptionally with whatever a step threw.
     */
    CompletableFuture<Boolean> internalDeploy(GuardianEnvInfo config, Optional<String> externalPkgPath) {

        return CompletableFuture.supplyAsync(() -> {
            // Deploys and undeploys overwrite the guardian id, directories and possibly server
            // address in env, so concurrent runs are serialized on it.
            synchronized (env) {
                LocalSshSession session = null;
                try {
                    String gid = config.getId();
                    // send deployid and status to user
                    saveDeployState(gid, GuardianDeployState.SSH_CONNECTING);
                    log.info("start deploying guardian ");
                    session = baseSshService.connect(toSshConfig(config));


                    // Must run before the scripts and before destHome is built, because both read
                    // THOR_GUARDIAN_DIR.
                    appendGuardianDeployEnv(gid);

                    // check whether the target env network is available.
                    checkTargetSysNetwork(session, true);

                    // Throws unless the host is aarch64 with a CPU id in the supported set.
                    checkTargetSysSupported(session);

                    // Throws only when free memory was read and is below GUARDIAN_USED_MEMORY.
                    checkFreeSize(session);

                    // clean the working dir
                    baseSshService.executeShell(session, "scripts/guardian/undeploy.sh", env);


                    // clean tmp file left
                    baseSshService.executeShell(session, "scripts/guardian/preDeploy.sh", env);


                    // For example, base /opt and dir .thor_guardian_a_b_80_g1 give
                    // /opt/.thor_guardian_a_b_80_g1.
                    String destHome = env.getOrDefault(DeployEnvVariableName.THOR_GUARDIAN_DEPLOY_BASE_DIR, DEPLOY_BASE_DIR)
                            + '/' + env.getOrDefault(DeployEnvVariableName.THOR_GUARDIAN_DIR, WORK_DIR_NAME_PREFIX);

                    // THOR_GUARDIAN_PKI_DIR is already dir + "/pki", so this resolves to
                    // base/dir/pki.
                    String destPkiHome =
                            env.getOrDefault(DeployEnvVariableName.THOR_GUARDIAN_DEPLOY_BASE_DIR, DEPLOY_BASE_DIR)
                                    + '/' + env.getOrDefault(DeployEnvVariableName.THOR_GUARDIAN_PKI_DIR, PKI_DIR);

                    // update gui to say uploading file
                    saveDeployState(gid, GuardianDeployState.TRANSFERRING);

                    // upload the guardian
                    uploadFile(session, externalPkgPath, destHome, false,  0);

                    // upload the root certificate
                    uploadFile(session, Optional.ofNullable(Paths.get(properties.getProfiler().getPki(),
                            ROOT_CERT_FILE_NAME).toString()), destPkiHome, true, 644);

                    // update gui to say deploying
                    saveDeployState(gid, GuardianDeployState.DEPLOYING);

                    baseSshService.executeShell(session, "scripts/guardian/util.sh", env);

                    baseSshService.executeShell(session, "scripts/guardian/deploy.sh", env);

                    // Reached only when every step succeeded; any exception propagates and
                    // completes the future exceptionally.
                    return true;
                } finally {
                    // Runs on success and on failure, including when connect threw and session is
                    // still null.
                    baseSshService.disconnectSession(session);
                }
            }
        });
    }

    /**
     * The first attempt uses 10000 for both timeouts and the retry uses 5000. On an unreachable or
     * timeout error it switches THOR_SERVER_IP and THOR_SERVER_PORT to the external values and
     * retries once. The switched values stay in env for the later scripts and for later deploys.
     */
    private void checkTargetSysNetwork(LocalSshSession session, boolean isFirstTime) {
        try {
            int timeOut = isFirstTime ? 10000 : 5000;
            baseSshService.executeShell(session, "scripts/guardian/checkNetwork.sh", env, timeOut, timeOut);
        } catch (GuardianException e) {
            // Details and code decide whether the failure is a reachability problem eligible for
            // the external-address retry.
            String details = e.getDetails();
            GuardianErrorCode code = e.getCode();
            String thorServerIp = env.get(DeployEnvVariableName.THOR_SERVER_IP);
            String thorServerExternalIp = env.get(DeployEnvVariableName.THOR_SERVER_EXTERNAL_IP);

            log.error("The profiler/guardian server is not reachable, ip : {}, port : {}, thorServerExternalIp:{}.",
                    thorServerIp, env.get(DeployEnvVariableName.THOR_SERVER_PORT), thorServerExternalIp, e);


            if ((details != null && details.contains(
                    "The profiler/guardian server is not reachable") ||
                    (code != null && code.equals(GuardianErrorCode.DEPLOY_SCRIPTS_EXECUTION_REMOTE_TIMEOUT)))) {
                // retry once with the external address
                if (isFirstTime && !thorServerExternalIp.equals(thorServerIp) &&
                        !("localhost".equals(thorServerExternalIp))) {
                    // Only the first attempt may switch, and only when the external address
                    // differs from the internal one and is not "localhost".
                    env.put(DeployEnvVariableName.THOR_SERVER_IP, thorServerExternalIp);
                    env.put(DeployEnvVariableName.THOR_SERVER_PORT, env.get(
                            DeployEnvVariableName.THOR_SERVER_EXTERNAL_PORT));
                    checkTargetSysNetwork(session, false);
                } else {
                    // The port shown is the one currently in env, which is the external port if a
                    // switch already happened.
                    throw new GuardianException(String.format(Locale.ROOT, "target.server.is.not." +
                            "reachable, port:%s", env.get(DeployEnvVariableName.THOR_SERVER_PORT)));
                }
            } else {
                // Errors not tied to reachability are rethrown unchanged.
                throw e;
            }
        }
    }

    /**
     * Command failures become DEPLOY_SERVER_SUPPORT_CHECK_FAILED, while a host that answered but
     * does not qualify becomes DEPLOY_SERVER_NOT_SUPPORTED_FAILED.
     */
    private void checkTargetSysSupported(LocalSshSession session) {
        boolean isSupported = true;
        try {
            List<String> sysArchInfo = baseSshService.executeCommand(session,
                    SYS_ARCH_CMD, GuardianErrorCode.GUARDIAN_CMD_EXECUTION_REMOTE_FAILED);
            // Empty or null output counts as unsupported, not as a check failure.
            if (Objects.nonNull(sysArchInfo) && !sysArchInfo.isEmpty()) {
                String sysArch = Optional.ofNullable(sysArchInfo.get(0)).orElse("");
                isSupported = checkTargetSysArmSupported(session, sysArch);
            } else {
                isSupported = false;
            }
        } catch (GuardianException ex) {
            log.warn("failed to check whether the guardian server is supported. ex.getMessage() : {}",
                    ex.getMessage());
            throw GuardianException.create(GuardianErrorCode.DEPLOY_SERVER_SUPPORT_CHECK_FAILED,
                    GuardianErrorCode.DEPLOY_SERVER_SUPPORT_CHECK_FAILED.getId());
        }
        if (!isSupported) {
            log.error("the guardian server is not supported");
            throw GuardianException.create(GuardianErrorCode.DEPLOY_SERVER_NOT_SUPPORTED_FAILED,
                    GuardianErrorCode.DEPLOY_SERVER_NOT_SUPPORTED_FAILED.getId());
        }
    }

    /**
     * Only aarch64 can pass. The first output line of the CPU id command must be in
     * KUNPENG_CPU_SUPPORTED, and empty output fails.
     */
    private boolean checkTargetSysArmSupported(LocalSshSession session, String sysArch) throws GuardianException {

        boolean isSupported = true;
        if (ARM_ARCH.equals(sysArch)) {
            List<String> sysCpuIdentificationInfo = baseSshService.executeCommand(session, SYS_CPU_IDENTIFICATION_CMD,
                    GuardianErrorCode.GUARDIAN_CMD_EXECUTION_REMOTE_FAILED);
            if (Objects.nonNull(sysCpuIdentificationInfo) && !sysCpuIdentificationInfo.isEmpty()) {
                String sysCpuIdentification = Optional.ofNullable(sysCpuIdentificationInfo.get(0)).orElse("");
                log.debug("target environment system cpu identifaction is {}", sysCpuIdentificationInfo.get(0));
                if (!KUNPENG_CPU_SUPPORTED.contains(sysCpuIdentification)) {
                    isSupported = false;
                }
            } else {
                isSupported = false;
            }
        } else {
            isSupported = false;
        }
        return isSupported;
    }

    /**
     * Finds the "available" column in the header row of free -m and reads the same position from
     * the Mem: row. For example, header "total used free shared buff/cache available" gives index
     * 5, and row "Mem: 7821 1200 5000 10 1600 6300" without its label gives 6300. Command or parse
     * failures are only logged, and the check passes.
     */
    private void checkFreeSize(LocalSshSession session) {
        int memoryFreeSize = -1;
        try {
            List<String> memoryInfo = baseSshService.executeCommand(session,
                    SYS_MEMORY_CMD, GuardianErrorCode.GUARDIAN_CMD_EXECUTION_REMOTE_FAILED);
            // Needs at least three lines, the header plus Mem: and another row.
            if (Objects.nonNull(memoryInfo) && memoryInfo.size() > 2) {
                String title = Optional.ofNullable(memoryInfo.get(0)).orElse("");
                Optional<String> firstMatch = memoryInfo.stream().filter(item -> item.contains(
                        "Mem:")).findFirst();
                String mem = firstMatch.orElse("");
                List<String> titleList = Arrays.stream(title.split(" "))
                        .filter(Strings::isNotEmpty)
                        .collect(Collectors.toList());

                // The Mem: label is dropped because the header has no column for it, which keeps
                // the indexes aligned.
                List<String> memList = Arrays.stream(mem.split(" ")).
                        filter(item -> (Strings.isNotEmpty(item) && !("Mem:".equals(
                                item))))
                        .collect(Collectors.toList());
                int availableIndex = titleList.indexOf("available");
                // A missing "available" column or a short row leaves -1, which skips the limit
                // check.
                if (availableIndex > -1 && memList.size() > availableIndex) {
                    memoryFreeSize = Integer.parseInt(memList.get(availableIndex));
                }
            }
        } catch (GuardianException | NumberFormatException ex) {
            log.warn("check guardian deploy free memory failed. ex.getMessage() : {}", ex.getMessage());
            return;
        }
        // For example, 300 MB available is below 512 and fails.
        if (memoryFreeSize != -1 && memoryFreeSize < GUARDIAN_USED_MEMORY) {
            throw GuardianException.create(GuardianErrorCode.DEPLOY_MEMORY_NOT_ENOUGH_FAILED,
                    GuardianErrorCode.DEPLOY_MEMORY_NOT_ENOUGH_FAILED.getId());
        }

    }

    /**
     * Queues the state under the guardian id for the deploy message service to send.
     */
    private void saveDeployState(String guardianEnvId, GuardianDeployState state) {
        deployMsgService.saveDeployMsgToSend(guardianEnvId, state);
    }

    /**
     * Only null gives empty; the path is not checked for existence, and Paths.get may throw
     * InvalidPathException.
     */
    private Optional<File> getFileByPath(String filePath) {
        File file = null;
        if (filePath == null) {
            return Optional.empty();
        }
        Path path = Paths.get(filePath);
        file = path.toFile();
        return Optional.of(file);
    }

    /**
     * Tries ../addon/thor-guardian.tar beside the jar directory, falling back to the configured
     * path only if it ends in thor-guardian.tar. Since getFileByPath returns a File for any valid
     * path, the configured path is used only when the jar directory is unknown or the path is
     * invalid.
     */
    private File locateGuardianPackage() {
        File file = null;
        File jarDir = FileUtils.findJarDir(GuardianDeployService.class).orElse(null);
        if (jarDir != null) {
            try {
                file = getFileByPath(
                        jarDir.getPath() + File.separator + ".." + File.separator + "addon" +
                                File.separator + "thor-guardian.tar").orElse(null);
            } catch (InvalidPathException | UnsupportedOperationException e) {
                log.error("failed to locate the file of guardian package. stack trace : ", e);
            }
        }
        if (file == null) {
            String property = properties.getGuardianPkgPath();
            if (property != null && !property.isEmpty() &&
                    property.endsWith("thor-guardian.tar")) {
                file = new File(property);
            }
        }
        return file;
    }

    /**
     * A null file is only logged; uploadFile then throws DEPLOY_NO_PKG_FOUND.
     */
    private void validateGuardianPkg(File file) {
        if (file == null) {
            log.error("guardian package file is not found");
            return;
        }
        String checksumOfFile = checksumOfFile(file.toString());
        // Reloads the checksum if startup could not obtain one, for example because the package
        // was added later.
        if (checksum == null || checksum.isEmpty()) {
            checksum = initPkgCheckSumIfNot();
        }
        // A mismatch blocks the upload with DEPLOY_PKG_CHECKSUM_INVALID.
        if (checksum != null && !checksum.equals(checksumOfFile)) {
            throw GuardianException.create(GuardianErrorCode.DEPLOY_PKG_CHECKSUM_INVALID);
        }
    }

    /**
     * Reads the stored checksum and, if there is none, hashes the located package and saves the
     * result under the same key ids, so later starts read the stored value. It returns "" when
     * hashing fails, and whatever getKey gave when no package is found.
     */
    private String initPkgCheckSumIfNot() {
        // The PKI must be initialised before getKey can read the stored key.
        LayeredEncryptors.initPki(properties.getProfiler().getPki());
        String cs = LayeredEncryptors.getKey(KEY_ID, WORKING_KEY_ID).orElse(null);
        if (cs == null || cs.isEmpty()) {
            log.warn("failed to init guardian package key because getKey is null.");
            log.info("try another way to get package key : locateGuardianPackage().");
            File pkg = locateGuardianPackage();
            if (pkg != null) {
                cs = checksumOfFile(pkg.toString());
                if (Strings.isNullOrEmpty(cs)) {
                    return "";
                }
                LayeredEncryptors.saveWithKey(KEY_ID, WORKING_KEY_ID, cs);
            } else {
                log.error("no guardian package is found because locateGuardianPackage is null.");
            }
        }
        return cs;
    }

    /**
     * For example, prefix ".thor_guardian_a_b_80_" and id g1 give directory
     * ".thor_guardian_a_b_80_g1" and PKI dir ".thor_guardian_a_b_80_g1/pki".
     */
    private void appendGuardianDeployEnv(String gid) {
        env.put(DeployEnvVariableName.THOR_GUARDIAN_ID, gid);
        env.put(DeployEnvVariableName.THOR_GUARDIAN_DIR, deployIdPrefix + gid);
        env.put(DeployEnvVariableName.THOR_GUARDIAN_PKI_DIR,
                env.get(DeployEnvVariableName.THOR_GUARDIAN_DIR) + '/' + PKI_DIR);
    }

    /**
     * A given path is uploaded as is. Otherwise the package is located and checksum-validated. A
     * missing or unreadable file throws DEPLOY_NO_PKG_FOUND.
     */
    private void uploadFile(LocalSshSession session, Optional<String> pkgPath,
                                   String dest, boolean isSetPermission, int permissions) {
        File file = getFileByPath(pkgPath.orElse(null)).orElse(null);
        if (file == null) {
            file = locateGuardianPackage();
            validateGuardianPkg(file);
        }
        if (file == null) {
            throw GuardianException.create(GuardianErrorCode.DEPLOY_NO_PKG_FOUND);
        } else if (!file.canRead()) {
            log.error("cannot upload guardian file, no permission to read file {}", file.getPath());
            throw GuardianException.create(GuardianErrorCode.DEPLOY_NO_PKG_FOUND);
        }
        baseSshService.upload(session, file, dest, isSetPermission, permissions);
    }

    /**
     * Uses the same lock as deploy and fills the per-guardian variables, so undeploy.sh removes
     * that guardian's directory.
     */
    public CompletableFuture<Boolean> unDeploy(GuardianEnvInfo config) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (env) {
                LocalSshSession session = null;
                try {
                    log.info("delete guardian server by execute unDeploy.sh");
                    session = baseSshService.connect(toSshConfig(config));
                    appendGuardianDeployEnv(config.getId());
                    baseSshService.executeShell(session, "scripts/guardian/undeploy.sh", env);
                    return true;
                } finally {
                    baseSshService.disconnectSession(session);
                }
            }
        });

    }

    /**
     * Opens and immediately closes a session; any exception from connect reaches the caller after
     * the disconnect attempt.
     */
    public void checkUserNameAndPasswd(GuardianEnvInfo envInfo) {
        LocalSshSession session = null;
        try {
            session = baseSshService.connect(toSshConfig(envInfo));
        } finally {
            baseSshService.disconnectSession(session);
        }

    }

}
