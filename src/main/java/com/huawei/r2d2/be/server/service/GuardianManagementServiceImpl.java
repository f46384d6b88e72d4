/*
 * Manages user-owned guardian records that share physical guardians, each identified by host,
 * salted hash of the SSH user and SSH port, and keeps each physical guardian's stored JVM list in
 * step with the Java processes it reports. Creation attaches the user to a connected physical
 * guardian after a live SSH credential check, or creates and deploys one; a latch per host key
 * lets one caller deploy while the others wait and then reuse or redeploy. Deploy and listener
 * callbacks feed updatePhysicalGuardianState, which saves the state, refreshes JVMs and opens that
 * latch. Deploys, state changes, owner changes and removals serialize on refreshJvmLock.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.common.ssh.GuardianDeployService;
import com.huawei.r2d2.be.guardian.DeployMsgService;
import com.huawei.r2d2.be.guardian.GuardianEnvInfo;
import com.huawei.r2d2.be.guardian.GuardianMsgManager;
import com.huawei.r2d2.be.guardian.GuardianMsgService;
import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.profiling.utils.JdkUtils;
import com.huawei.r2d2.be.server.dto.GuardianCreateParams;
import com.huawei.r2d2.be.server.dto.GuardianPatchParams;
import com.huawei.r2d2.be.server.dto.JvmDetail;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.SshParams;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.Validator;
import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.entity.GuardianRunningState;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.JvmRecordState;
import com.huawei.r2d2.be.server.entity.JvmRecording;
import com.huawei.r2d2.be.server.entity.PhysicalGuardian;
import com.huawei.r2d2.be.server.entity.ProfileState;
import com.huawei.r2d2.be.server.enums.GuardianErrorMsg;
import com.huawei.r2d2.be.server.exception.ActionConflictException;
import com.huawei.r2d2.be.server.exception.BadRequestException;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.RemoteGuardianException;
import com.huawei.r2d2.be.server.exception.ResourceGuardianIdNotFoundException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.helper.ExceptionHelper;
import com.huawei.r2d2.be.server.helper.GuardianHelper;
import com.huawei.r2d2.be.server.repository.GuardianRepository;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.repository.PhysicalGuardianRepository;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.server.websocket.event.DeployMsgBase;
import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.guardian.entity.VmBasicInfo;
import com.huawei.thor.guardian.enums.GuardianState;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.profiler.server.ProfilerDaemon;
import com.huawei.thor.profiler.util.Strings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.catalina.util.StandardSessionIdGenerator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.orm.jpa.JpaObjectRetrievalFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * An implementation of a guardian management service, providing methods for managing guardians and their associated JVMs.
 */
@Slf4j
@Service
public class GuardianManagementServiceImpl implements GuardianManagementService {
    /**
     * Passed as the second argument of guardianService.listVms when updatePhysicalGuardianState
     * lists the processes of a guardian that has just connected.
     */
    private static final int HEART_BEAT_DISABLED = 0;

    /**
     * Lowest JVM major version that filledMessage marks as able to sample: a version 8 process
     * gets enableSampling false, and a version 11 or 17 process gets true.
     */
    private static final int MIN_JFR_SUPPORT_VER = 11;

    /**
     * Matches names ending in a bracketed decimal sequence, such as admin@hostA[3], where the
     * group is everything before the brackets; findMaxSeqFromGuardianNames only parses names that
     * match.
     */
    private static final Pattern PATTERN = Pattern.compile("^(.*)\\[\\d+]$");

    private static final String DATE_FORMAT_PATTERN = "yyyy/MM/dd HH:mm:ss";

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe; it is used only in
     * updateJvmOwner while refreshJvmLock is held, so format calls never overlap.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    /**
     * Produces the random per-guardian salt that savePhysicalGuardian stores and mixes into the
     * SHA-256 hash of the SSH user name.
     */
    private final StandardSessionIdGenerator sessionIdGenerator = new StandardSessionIdGenerator();

    @Autowired
    private GuardianRepository guardianRepository;

    @Autowired
    private JvmRepository jvmRepository;

    @Autowired
    private GuardianService guardianService;

    @Autowired
    private GuardianManagementService self;

    @Autowired
    private RecordingManagementService recordingManagementService;

    @Autowired
    private PhysicalGuardianRepository physicalGuardianRepository;

    @Autowired
    private GuardianDeployService guardianDeployService;

    @Autowired
    private ProfilerDaemon profilerDaemon;

    @Autowired
    private GuardianMsgService guardianMsgService;

    @Autowired
    private GuardianMsgManager guardianMsgManager;

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    @Autowired
    private HeapDumpManagementService heapDumpManagementService;

    @Autowired
    private GcLogManageService gcLogManageService;

    @Autowired
    private ThreadDumpManageService threadDumpManageService;

    /**
     * Latch per host key ip + hashOfUser + sshPort. getGuardianLock lets the first creator insert
     * a latch of count 1 and makes later creators wait on it, and notifyCountDownLatch opens it
     * after a state update or a failed deploy. An entry stays after reaching zero until
     * removeGuardianAndVms drops it for the last daemon, so later callers for the same key get
     * false at once from getGuardianLock and take the reuse path.
     */
    private Map<String, CountDownLatch> latchMap = new ConcurrentHashMap<>();

    /**
     * Guards the lookup-then-insert of new JVM rows in saveNewJvms; it is only taken inside
     * refreshJvms, which already holds refreshJvmLock.
     */
    private final Object jvmLock = new Object();

    /**
     * Shared monitor for deploys, state updates, JVM refreshes, JVM owner changes, profiling stops
     * and physical guardian removal, so these read-modify-write sequences on guardian and JVM rows
     * run one at a time. Java monitors are reentrant, so a method holding it may call another that
     * takes it on the same thread, as updatePhysicalGuardianState does with refreshJvms.
     */
    private final Object refreshJvmLock = new Object();

    /**
     * create guardian
     *
     * @param user   {@link ThorUserDetails}
     * @param params {@link GuardianCreateParams}
     * @return {@link Daemon}
     */
    @Override
    public Daemon createGuardian(ThorUserDetails user, GuardianCreateParams params) {
        // A supplied name must pass the format check and be unused by this user. Without one,
        // buildGuardianName derives sshUser@host, adds a [n] suffix if needed, and writes the
        // result back into params for the later save.
        if (Objects.nonNull(params.getName())) {
            validName(user.getId(), params.getName());
        } else {
            buildGuardianName(user.getId(), params);
        }
        // A physical guardian with the same host, SSH user hash and port may already serve other
        // users. If it is connected, the user is attached to it without a new deploy; if it exists
        // but is not connected, or none exists, the create-and-deploy path runs.
        Optional<PhysicalGuardian> guardianOption =
                getExistedPhysicalGuardian(params.getHost(), params.getSshUsername(), params.getSshPort());
        if (guardianOption.isPresent()) {
            Optional<Daemon> daemonOptional = tryToBindToConnectedGuardian(user, guardianOption.get(), params);
            if (daemonOptional.isPresent()) {
                return daemonOptional.get();
            }
        }
        return createNewPhysicalGuardian(user, params);
    }

    private Optional<Daemon> tryToBindToConnectedGuardian(ThorUserDetails user, PhysicalGuardian physicalGuardian,
            GuardianCreateParams params) {
        // Each user may hold at most one guardian on a given physical guardian, so a second
        // request by the same owner fails before any SSH check.
        if (physicalGuardian.getDaemons().stream().anyMatch(daemon -> daemon.getOwnerId().equals(user.getId()))) {
            throw new BadRequestException(Translator.toLocale("guardian.already.exists"));
        }
        return bindToConnectedGuardian(user, physicalGuardian, params);
    }

    private Optional<Daemon> bindToConnectedGuardian(ThorUserDetails user, PhysicalGuardian physicalGuardian,
            GuardianCreateParams params) {
        // Only a CONNECTED physical guardian can be shared. The request's credentials are still
        // tried against the remote server by checkCreateParams, so joining an existing guardian
        // needs credentials the server accepts, and nothing is saved on failure. A guardian that
        // is not connected yields empty, and the caller falls through to
        // createNewPhysicalGuardian.
        if (physicalGuardian.getState() == GuardianRunningState.CONNECTED) {
            checkCreateParams(buildGuardianEnvInfo(params, physicalGuardian));
            Daemon guardian = Daemon.builder()
                    .id(UUID.randomUUID().toString())
                    .ownerId(user.getId())
                    .name(params.getName())
                    .physicalGuardian(physicalGuardian)
                    .build();
            guardianRepository.save(guardian);
            guardianMsgService.sendRefreshGuardianListMsg(user.getId());
            return Optional.of(guardian);
        }
        return Optional.empty();
    }

    private Daemon reDeployGuardian(ThorUserDetails user, GuardianCreateParams params,
            PhysicalGuardian physicalGuardian) {
        // The daemon is saved before the deploy so it is visible while deploying. A failed deploy
        // deletes it again and opens the host latch so other waiting creators stop waiting; the
        // physical guardian row is kept in this path.
        Daemon daemon = saveLogicGuardian(user, params, physicalGuardian);
        try {
            deployGuardian(user, physicalGuardian.getPhysicalId(), buildGuardianEnvInfo(params, physicalGuardian));
        } catch (RemoteGuardianException e) {
            log.error("failed to deploy physical guardian: {} when add new guardian by user. stack trace : ",
                    physicalGuardian.getPhysicalId(), e);
            guardianRepository.deleteById(daemon.getId());
            notifyCountDownLatch(physicalGuardian);
            throw e;
        } finally {
            // Overwrites the password array with Character.MIN_VALUE on success and failure alike,
            // so params must not be reused for another SSH call afterwards.
            if (params.getSshPassword() != null) {
                Arrays.fill(params.getSshPassword(), Character.MIN_VALUE);
            }
        }
        return daemon;
    }

    private boolean getGuardianLock(GuardianCreateParams params, String hashOfUser) {
        // The key matches the one built in notifyCountDownLatch and removeGuardianAndVms.
        // putIfAbsent is atomic, so exactly one concurrent caller sees null and gets true, and
        // that caller then owns the deploy.
        String uniqueValue = params.getHost() + hashOfUser + params.getSshPort();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        CountDownLatch countDownLatchTmp = latchMap.putIfAbsent(uniqueValue, countDownLatch);
        if (countDownLatchTmp == null) {
            return true;
        }
        // Every other caller waits up to 60 seconds and then returns false, whether the latch
        // opened, the wait timed out or the thread was interrupted; createNewPhysicalGuardian
        // re-reads the guardian state in all three cases.
        try {
            countDownLatchTmp.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error("failed to get guardian lock. stack trace : ", e);
        }
        return false;
    }

    private Daemon createNewPhysicalGuardian(ThorUserDetails user, GuardianCreateParams params) {
        // getOrCreatePhysicalGuardian is synchronized, so concurrent creators for the same host,
        // user and port share one row; the latch then picks the one caller that saves its daemon
        // and deploys.
        PhysicalGuardian guardian = getOrCreatePhysicalGuardian(params);
        if (getGuardianLock(params, guardian.getHashOfUser())) {
            Daemon daemon = saveLogicGuardian(user, params, guardian);
            deployGuardian(user, params, daemon, guardian);
            return daemon;
        }
        // Callers that did not get the latch re-read the guardian. If it is connected, credentials
        // are checked and the daemon is saved without deploying. If it is still not connected,
        // this caller redeploys with its own credentials. If it is gone because a failed deploy
        // deleted it, the whole creation starts over.
        Optional<PhysicalGuardian> pGuardianOptional =
                getExistedPhysicalGuardian(params.getHost(), params.getSshUsername(), params.getSshPort());
        if (pGuardianOptional.isPresent()) {
            if (pGuardianOptional.get().getState() == GuardianRunningState.CONNECTED) {
                checkCreateParams(buildGuardianEnvInfo(params, pGuardianOptional.get()));
                return saveLogicGuardian(user, params, pGuardianOptional.get());
            }
            return reDeployGuardian(user, params, pGuardianOptional.get());
        }
        return createNewPhysicalGuardian(user, params);
    }

    private String reGenerateFingerprint(String userName, PhysicalGuardian physicalGuardian) {
        // Builds a minimal env with host, port and user only, reads the server's current host-key
        // fingerprint and flushes it, so updateGuardian's later getEnvFromPatchParams on the same
        // object deploys with the fresh value.
        GuardianEnvInfo env = GuardianEnvInfo.builder()
                .host(physicalGuardian.getIp())
                .port(physicalGuardian.getSshPort())
                .user(userName)
                .build();
        String fingerprint = guardianService.readFingerprint(env);
        physicalGuardian.setFingerprint(fingerprint);
        physicalGuardianRepository.saveAndFlush(physicalGuardian);
        return fingerprint;
    }

    /**
     * Check the parameters required for guardian creation by initiating a real connection to the remote server.
     *
     * @param envInfo {@link GuardianEnvInfo}
     */
    private void checkCreateParams(GuardianEnvInfo envInfo) {
        try {
            guardianDeployService.checkUserNameAndPasswd(envInfo);
        } catch (GuardianException e) {
            // GuardianException details are mapped to a localized RemoteGuardianException by
            // throwDeployFailedDetails, which always throws.
            throwDeployFailedDetails(e.getDetails());
        }
    }

    /**
     * Synchronized on this service instance, so two creators cannot both see no row and insert two
     * physical guardians for the same host, user and port; a duplicate would make
     * getExistedPhysicalGuardian throw on every later lookup.
     */
    private synchronized PhysicalGuardian getOrCreatePhysicalGuardian(GuardianCreateParams params) {
        Optional<PhysicalGuardian> guardian =
                getExistedPhysicalGuardian(params.getHost(), params.getSshUsername(), params.getSshPort());
        if (guardian.isEmpty()) {
            return savePhysicalGuardian(params);
        }
        return guardian.get();
    }

    private void deployGuardian(ThorUserDetails user, GuardianCreateParams params, Daemon daemon,
            PhysicalGuardian physicalGuardian) {
        try {
            GuardianEnvInfo envInfo = buildGuardianEnvInfo(params, daemon.getPhysicalGuardian());
            deployGuardian(user, physicalGuardian.getPhysicalId(), envInfo);
        } catch (RemoteGuardianException e) {
            log.error("failed to create guardian when click add guardian button by user. stack trace : ", e);
            // On failure the daemon is deleted, and so is the physical guardian when no other
            // daemon still references it, so a failed first deploy leaves no rows. Opening the
            // latch lets waiting creators re-read; they then find no guardian and start over.
            guardianRepository.deleteById(daemon.getId());
            if (guardianRepository.findByPhysicalGuardianPhysicalId(physicalGuardian.getPhysicalId()).isEmpty()) {
                physicalGuardianRepository.deleteById(physicalGuardian.getPhysicalId());
            }
            notifyCountDownLatch(physicalGuardian);
            throw e;
        } finally {
            // The password is zero-filled with '0' characters in every outcome, so params cannot
            // be used for another SSH login afterwards.
            if (params.getSshPassword() != null) {
                Arrays.fill(params.getSshPassword(), '0');
            }
        }
    }

    private void notifyCountDownLatch(PhysicalGuardian physicalGuardian) {
        // Uses the same ip + hashOfUser + sshPort key as getGuardianLock. A latch is only counted
        // down while above zero and is never re-armed, so repeated state updates for one guardian
        // simply leave it open.
        String ipAndHash = physicalGuardian.getIp() + physicalGuardian.getHashOfUser() + physicalGuardian.getSshPort();
        if (latchMap.containsKey(ipAndHash)) {
            CountDownLatch latch = latchMap.get(ipAndHash);
            if (latch.getCount() > 0) {
                latch.countDown();
            }
        }
    }

    private void deployGuardian(ThorUserDetails user, String physicalId, GuardianEnvInfo envInfo) {
        // Holds refreshJvmLock for the whole deploy, including the wait of up to one minute, so no
        // state update or JVM refresh on this service runs on another thread in the meantime.
        synchronized (refreshJvmLock) {
            // Registers progress-message context under the env id so deploy events can be pushed
            // through messagingTemplate to this user in the request locale; the finally block
            // removes it again.
            DeployMsgBase deployMsgBase = DeployMsgBase.builder()
                    .guardianId(physicalId)
                    .user(user)
                    .messagingTemplate(messagingTemplate)
                    .locale(LocaleContextHolder.getLocale())
                    .build();
            DeployMsgService.setMsgBaseInfo(envInfo.getId(), deployMsgBase);

            // The state callback maps remote states onto stored ones. CONNECTED becomes CONNECTED
            // with no cause; DISCONNECTED, TERMINATED and ERROR become DISCONNECTED with the
            // reported messages as cause; other states are ignored. It goes through self so the
            // transactional update applies.
            Future<Boolean> deployed = guardianService.deploy(envInfo, (state, messages) -> {
                log.info("deploy guardian gid : {}, state is changed to {}, details: {}", physicalId, state, messages);
                switch (state) {
                    case CONNECTED:
                        self.updatePhysicalGuardianState(user, physicalId, GuardianRunningState.CONNECTED, null);
                        break;
                    case DISCONNECTED:
                    case TERMINATED:
                    case ERROR:
                        self.updatePhysicalGuardianState(user, physicalId, GuardianRunningState.DISCONNECTED, messages);
                        break;
                    default:
                        break;
                }
            });
            try {
                // Waits at most one minute for the deploy future. Completion schedules
                // updateWhenNoResponse, which marks the guardian DISCONNECTED with cause time out
                // if no CONNECTED callback has arrived a minute later.
                deployed.get(1, TimeUnit.MINUTES);
                // if no response, guardian will not response, and db will be stay at deploying status, update it
                updateWhenNoResponse(physicalId, user);
            } catch (InterruptedException | ExecutionException e) {
                // Failures are classified by cause. A GuardianException is mapped by its details,
                // a ThorException keeps its error code id and args, and anything else becomes
                // contact.administrator, including an interrupt, whose cause is normally null. The
                // owner's list is refreshed before the exception is thrown.
                log.error("failed to deploy guardian. gid : {}. stack trace : ", physicalId, e);
                guardianMsgService.sendRefreshGuardianListMsg(user.getId());
                Throwable cause = e.getCause();
                if (cause instanceof GuardianException) {
                    throwDeployFailedDetails(((GuardianException) cause).getDetails());
                } else if (cause instanceof ThorException) {
                    log.error("failed to deploy guardian. gid : {}. stack trace : ", physicalId, e);
                    throw RemoteGuardianException.guardianInstallFailure(((ThorException) cause).getErrorCode().getId(),
                            ((ThorException) cause).getArgs());
                } else {
                    throw RemoteGuardianException.guardianInstallFailure("contact.administrator");
                }
            } catch (TimeoutException e) {
                // A deploy still running after one minute is reported as
                // deploy.transfer.channel.failed.
                log.error("failed to deploy guardian. gid : {}. stack trace : ", physicalId, e);
                throw RemoteGuardianException.guardianInstallFailure("deploy.transfer.channel.failed");
            } finally {
                DeployMsgService.removeMsgBaseInfo(envInfo.getId(), deployMsgBase);
            }
        }
    }

    private void updateWhenNoResponse(String physicalId, ThorUserDetails user) {
        // Runs on the shared pool so the caller returns at once. After 60 seconds, if the physical
        // guardian still exists and is not CONNECTED, it is marked DISCONNECTED with cause time
        // out; a guardian deleted in the meantime is left alone. An interrupt only cuts the sleep
        // short, and the check runs anyway.
        ThorThreadPoolUtils.getInstance().execute(() -> {
            try {
                Thread.sleep(60000L);
            } catch (InterruptedException e) {
                log.warn("failed to deploy guardian. gid : {}. stack trace : ", physicalId, e);
            }
            Optional<PhysicalGuardian> physicalGuardian = physicalGuardianRepository.findById(physicalId);
            physicalGuardian.ifPresent(pGuardian -> {
                if (!GuardianRunningState.CONNECTED.equals(pGuardian.getState())) {
                    self.updatePhysicalGuardianState(user, physicalId, GuardianRunningState.DISCONNECTED, "time out");
                }
            });
        });
    }

    private void throwDeployFailedDetails(String details) {
        // Always throws. Details that GuardianErrorMsg cannot map become contact.administrator.
        // For target.server.is.not.reachable, the text after port: is also passed as a message
        // argument, so details ending in port:2222 give the argument 2222. Any other cause is
        // passed as the key alone.
        Optional<String> cause = GuardianErrorMsg.getErrorCause(details);
        if (cause.isEmpty()) {
            throw RemoteGuardianException.guardianInstallFailure("contact.administrator");
        }
        if (Objects.equals(cause.get(), "target.server.is.not.reachable")) {
            throw RemoteGuardianException.guardianInstallFailure(cause.get(), Arrays.asList(details.split("port:")[1]));
        }
        throw RemoteGuardianException.guardianInstallFailure(cause.get());
    }

    private void validName(String userId, String name) {
        // Checks the format first, then uniqueness among this owner's guardians only; other users
        // may use the same name.
        if (!Validator.isValidGuardianOrRecordingName(name)) {
            throw new BadRequestException(Translator.toLocale("guardian.name.error"));
        }
        List<Daemon> existed = guardianRepository.findByOwnerIdAndName(userId, name);
        if (!existed.isEmpty()) {
            throw new BadRequestException(Translator.toLocale("name.duplicated"));
        }
    }

    private void buildGuardianName(String userId, GuardianCreateParams params) {
        // The default name is sshUser@host. If this owner already uses that name on the same SSH
        // port, the guardian exists, which is a conflict; on a different port the name gets a
        // sequence suffix.
        String name = params.getSshUsername() + "@" + params.getHost();
        List<Daemon> existed = guardianRepository.findByOwnerIdAndName(userId, name);
        if (!existed.isEmpty()) {
            if (existed.stream()
                    .anyMatch(item -> Objects.equals(item.getPhysicalGuardian().getSshPort(), params.getSshPort()))) {
                throw new ActionConflictException(Translator.toLocale("guardian.already.exists"));
            }
            // existed holds only guardians named exactly sshUser@host, which normally have no
            // suffix, so the sequence is usually 2: admin@hostA on port 22 followed by a request
            // for port 2222 yields admin@hostA[2].
            name = name + "[" + findMaxSeqFromGuardianNames(existed) + "]";
        }
        params.setName(name);
    }

    private int findMaxSeqFromGuardianNames(List<Daemon> daemons) {
        // AtomicInteger is a mutable holder that the forEach lambda can update. Starting at 1
        // makes the result at least 2: names a[3] and a[7] give 8, and a list with no bracketed
        // names gives 2.
        AtomicInteger max = new AtomicInteger(1);
        daemons.forEach(daemon -> {
            String name = daemon.getName();
            if (!PATTERN.matcher(name).matches()) {
                return;
            }
            String seq = name.substring(name.indexOf("[") + 1, name.length() - 1);
            // The pattern guarantees digits, so parsing fails only when the number exceeds the int
            // range, for example a[99999999999]; such a name is logged and ignored.
            try {
                int num = Integer.parseInt(seq);
                if (num > max.get()) {
                    max.set(num);
                }
            } catch (NumberFormatException ex) {
                log.error("fail to transform guardian seq, cause:{}", ex.getMessage());
            }
        });
        return max.get() + 1;
    }

    private Optional<PhysicalGuardian> getExistedPhysicalGuardian(String ip, String sshUsername, Integer port) {
        // Matches guardians by ip, hashed ssh user and ssh port.
        List<PhysicalGuardian> physicalGuardians = physicalGuardianRepository.findByIp(ip);
        // The SSH user is stored only as a salted hash, so each candidate on the same ip is hashed
        // with its own salt and compared. Guardians flagged ipChanged never match, and more than
        // one match is rejected with BadRequestException.
        List<PhysicalGuardian> existedGuardians = physicalGuardians.stream().filter(
                pGuardian -> !pGuardian.isIpChanged() && getHash(sshUsername, pGuardian.getSaltForUser()).equals(
                        pGuardian.getHashOfUser()) && pGuardian.getSshPort().equals(port)).collect(Collectors.toList());
        if (existedGuardians.size() > 1) {
            throw new BadRequestException("existed same ip and sshuser guardian");
        }
        return existedGuardians.isEmpty() ? Optional.empty() : Optional.of(existedGuardians.get(0));
    }

    private GuardianEnvInfo buildGuardianEnvInfo(GuardianCreateParams params, PhysicalGuardian guardian) {
        // The physical id becomes the env id, which deployGuardian also uses to key deploy message
        // context. Host, port, user, password and fingerprint come from the request, not from the
        // stored row.
        return GuardianEnvInfo.builder()
                .fingerprint(params.getFingerprint())
                .id(guardian.getPhysicalId())
                .host(params.getHost())
                .port(params.getSshPort())
                .user(params.getSshUsername())
                .password(params.getSshPassword())
                .passwordFree(params.isPasswordFree())
                .build();
    }

    private String getHash(String origin, String salt) {
        // Hashes the salt followed by the name as UTF-8 with SHA-256. BigInteger with signum 1
        // reads the 32 bytes as a positive number, and %064x pads to 64 lowercase hex digits, so
        // digests starting with zero bytes keep their length and compare correctly with equals.
        try {
            String originalString = salt + origin;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(originalString.getBytes(StandardCharsets.UTF_8));
            return String.format(Locale.ENGLISH, "%064x", new BigInteger(1, hashBytes));
        } catch (NoSuchAlgorithmException e) {
            log.error("no SHA-256 algorithm when operate a physical guardian. stack trace : ", e);
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.UNKNOWN_ERROR);
        }
    }

    private Daemon saveLogicGuardian(ThorUserDetails user, GuardianCreateParams params,
            PhysicalGuardian physicalGuardian) {
        // Each guardian gets a random UUID id. The owner's list is refreshed after the save, and
        // callers keep the instance returned by the repository.
        Daemon guardian = Daemon.builder()
                .id(UUID.randomUUID().toString())
                .ownerId(user.getId())
                .name(params.getName())
                .physicalGuardian(physicalGuardian)
                .build();
        Daemon daemon = guardianRepository.save(guardian);
        guardianMsgService.sendRefreshGuardianListMsg(user.getId());
        return daemon;
    }

    private PhysicalGuardian savePhysicalGuardian(GuardianCreateParams params) {
        // Only a masked form of the SSH user is stored: the first character, three asterisks and
        // the last character. So admin is stored as a***n, and a one-letter name r as r***r.
        // checkUser compares requests against this form.
        String anonymous = params.getSshUsername().substring(0, 1) + "***" + params.getSshUsername()
                .substring(params.getSshUsername().length() - 1);
        boolean isRoot = "root".equals(params.getSshUsername());
        // A fresh salt per physical guardian means the same user name on two hosts yields
        // different hashes. The row starts as DEPLOYED, with no JVMs and not in a container, and
        // saveAndFlush writes it at once so later lookups by ip see it.
        String salt = sessionIdGenerator.generateSessionId();
        String hash = getHash(params.getSshUsername(), salt);
        PhysicalGuardian physicalGuardian = PhysicalGuardian.builder()
                .physicalId(UUID.randomUUID().toString())
                .ip(params.getHost())
                .fingerprint(params.getFingerprint())
                .sshPort(params.getSshPort())
                .sshUser(anonymous)
                .state(GuardianRunningState.DEPLOYED)
                .jvms(Collections.emptySet())
                .saltForUser(salt)
                .hashOfUser(hash)
                .isRunningInContainer(false)
                .isRoot(isRoot)
                .build();
        log.warn("success to create physicalGuardian, physicalId: {}, state: {}", physicalGuardian.getPhysicalId(),
                physicalGuardian.getState());
        return physicalGuardianRepository.saveAndFlush(physicalGuardian);
    }

    private Daemon getDaemonOrThrow(String guardianId) {
        // Used by updateGuardian to return the guardian as re-read after any rename or redeploy.
        Optional<Daemon> optionalNode = getGuardian(guardianId);
        if (optionalNode.isEmpty()) {
            throw new ResourceGuardianIdNotFoundException(ResourceType.GUARDIAN, guardianId);
        }
        return optionalNode.get();
    }

    private void updateGuardianName(String guardianId, String name) {
        // Does nothing when the guardian is missing; otherwise saves the new name and refreshes
        // its owner's list.
        Optional<Daemon> optionalNode = guardianRepository.findById(guardianId);
        if (optionalNode.isPresent()) {
            Daemon guardian = optionalNode.get();
            guardian.setName(name);
            guardianRepository.save(guardian);
            guardianMsgService.sendRefreshGuardianListMsg(guardian.getOwnerId());
        }
    }

    @Override
    public Daemon updateGuardian(ThorUserDetails user, String guardianId, GuardianPatchParams params) {
        // Every early exit that throws zero-fills the password first, because no deploy's finally
        // block will do it on these paths.
        Optional<Daemon> daemonOptional = guardianRepository.findById(guardianId);
        if (daemonOptional.isEmpty()) {
            if (params.getSshPassword() != null) {
                Arrays.fill(params.getSshPassword(), '0');
            }
            throw new ResourceGuardianIdNotFoundException(ResourceType.GUARDIAN, guardianId);
        }
        PhysicalGuardian guardian = daemonOptional.get().getPhysicalGuardian();
        if (Objects.isNull(guardian)) {
            if (params.getSshPassword() != null) {
                Arrays.fill(params.getSshPassword(), '0');
            }
            throw new ResourceGuardianIdNotFoundException(ResourceType.PHYSICAL_GUARDIAN, guardianId);
        }
        // The stored state, read once, selects the action. CONNECTED with a name renames after
        // validation; DISCONNECTED redeploys with the supplied SSH credentials; any other state,
        // such as DEPLOYED, changes nothing before the guardian is returned.
        if (guardian.getState().equals(GuardianRunningState.CONNECTED) && Objects.nonNull(params.getName())) {
            checkConnectedParams(params, daemonOptional.get());
            validName(user.getId(), params.getName());
            updateGuardianName(guardianId, params.getName());
        }
        if (guardian.getState().equals(GuardianRunningState.DISCONNECTED)) {
            checkDisconnectedParams(params, daemonOptional.get());
            // Looks the guardian up again by its own ip and port with the supplied user; a
            // guardian flagged ipChanged is filtered out there and is never redeployed here. The
            // redeploy also runs only while the state is still DISCONNECTED, and the fingerprint
            // is re-read and saved first, so that value goes into the deploy env.
            Optional<PhysicalGuardian> pGuardianOptional =
                    getExistedPhysicalGuardian(guardian.getIp(), params.getSshUsername(), guardian.getSshPort());
            if (pGuardianOptional.isPresent() && pGuardianOptional.get().getState()
                    == GuardianRunningState.DISCONNECTED) {
                reGenerateFingerprint(params.getSshUsername(), pGuardianOptional.get());
                updateDeployedGuardian(user, pGuardianOptional.get(),
                        getEnvFromPatchParams(params, pGuardianOptional.get()));
            }
        }
        return getDaemonOrThrow(guardianId);
    }

    private void updateDeployedGuardian(ThorUserDetails user, PhysicalGuardian physicalGuardian,
            GuardianEnvInfo envFromPatchParams) {
        // Failures propagate unchanged after logging, and unlike creation, no rows are deleted.
        // The env password, taken from the patch params, is zero-filled in every outcome.
        try {
            deployGuardian(user, physicalGuardian.getPhysicalId(), envFromPatchParams);
        } catch (RemoteGuardianException e) {
            log.error("failed to deploy physical guardian where update deploy guardian. gid : {}. stack trace : ",
                    physicalGuardian.getPhysicalId(), e);
            throw e;
        } finally {
            if (envFromPatchParams.getPassword() != null) {
                Arrays.fill(envFromPatchParams.getPassword(), '0');
            }
        }
    }

    private void checkDisconnectedParams(GuardianPatchParams params, Daemon daemon) {
        // An SSH user is required, and a password is required unless passwordFree is set. The user
        // must then match both the masked stored name and the salted hash; otherwise the request
        // fails with auth.fail.
        if (Strings.isNullOrEmpty(params.getSshUsername())) {
            if (params.getSshPassword() != null) {
                Arrays.fill(params.getSshPassword(), '0');
            }
            throw new BadRequestException(Translator.toLocale("ssh.user.must.not.be.null"));
        } else if (!params.isPasswordFree()
                && (params.getSshPassword() == null || params.getSshPassword().length == 0)) {
            throw new BadRequestException(Translator.toLocale("ssh.user.password.must.not.be.null"));
        }
        PhysicalGuardian physicalGuardian = daemon.getPhysicalGuardian();
        if (!checkUser(params.getSshUsername(), physicalGuardian.getSshUser()) || !getHash(params.getSshUsername(),
                physicalGuardian.getSaltForUser()).equals(physicalGuardian.getHashOfUser())) {
            if (params.getSshPassword() != null) {
                Arrays.fill(params.getSshPassword(), '0');
            }
            throw RemoteGuardianException.guardianInstallFailure("auth.fail");
        }
    }

    private void checkConnectedParams(GuardianPatchParams params, Daemon daemon) {
        // The name must be present, valid and different from the current one; an unchanged name
        // reuses the name.duplicated message.
        if (params.getName() == null) {
            throw new BadRequestException(Translator.toLocale("new.guardian.name.must.not.be.null"));
        } else if (!Validator.isValidGuardianOrRecordingName(params.getName())) {
            throw new BadRequestException(Translator.toLocale("guardian.name.error"));
        }
        if (params.getName().equals(daemon.getName())) {
            throw new BadRequestException(Translator.toLocale("name.duplicated"));
        }
    }

    private GuardianEnvInfo getEnvFromPatchParams(GuardianPatchParams params, PhysicalGuardian guardian) {
        // Host, port, fingerprint and id always come from the stored guardian. Only the user,
        // password and passwordFree flag come from the request, so a patch cannot point the deploy
        // at another host.
        return GuardianEnvInfo.builder()
                .fingerprint(guardian.getFingerprint())
                .host(guardian.getIp())
                .id(guardian.getPhysicalId())
                .port(guardian.getSshPort())
                .user(params.getSshUsername())
                .password(params.getSshPassword())
                .passwordFree(params.isPasswordFree())
                .build();
    }

    @Override
    public Daemon removeGuardian(ThorUserDetails user, String guardianId, SshParams sshParams, boolean isForce) {
        Optional<Daemon> optionalNode = guardianRepository.findById(guardianId);
        if (optionalNode.isEmpty()) {
            throw new ResourceGuardianIdNotFoundException(ResourceType.GUARDIAN, guardianId);
        }
        Daemon guardian = optionalNode.get();
        // Computed before anything is deleted. It is true only when this daemon is the physical
        // guardian's sole user, and it decides whether the remote agent is uninstalled and the
        // physical row removed.
        boolean isLastDaemon = onlyOneInDaemonList(guardian);
        // For a disconnected guardian, a forced removal only deletes records, with no credential
        // check and no remote uninstall. Without force, the supplied SSH user is matched against
        // the stored masked name and hash, then a real SSH login is attempted, and a failure
        // aborts the removal.
        if (guardian.getPhysicalGuardian().getState() == GuardianRunningState.DISCONNECTED) {
            if (isForce) {
                self.removeGuardianAndVms(user, guardian, isLastDaemon, sshParams);
                return guardian;
            }
            removeGuardianValidate(sshParams, false, guardian);
            try {
                guardianDeployService.checkUserNameAndPasswd(
                        GuardianEnvInfo.builder()
                                .fingerprint(guardian.getPhysicalGuardian().getFingerprint())
                                .id(guardian.getPhysicalGuardian().getPhysicalId())
                                .host(guardian.getPhysicalGuardian().getIp())
                                .port(guardian.getPhysicalGuardian().getSshPort())
                                .user(sshParams.getUsername())
                                .password(sshParams.getPassword())
                                .passwordFree(sshParams.isPasswordFree())
                                .build());
            } catch (GuardianException e) {
                throw RemoteGuardianException.guardianUninstallWithPasswordErrorFailure(e);
            }
        }
        // Profiling and recordings of this owner are stopped only when the physical guardian is
        // CONNECTED.
        if (guardian.getPhysicalGuardian().getState() == GuardianRunningState.CONNECTED) {
            stopOngoingProfilingAndSampling(guardian);
        }
        // The remote uninstall runs only for the last daemon and only when the IP has not been
        // flagged as changed; otherwise only the records are removed.
        if (isLastDaemon && !guardian.getPhysicalGuardian().isIpChanged()) {
            unDeployGuardianOnRemote(sshParams, isForce, guardian);
        }
        self.removeGuardianAndVms(user, guardian, isLastDaemon, sshParams);
        return guardian;
    }

    /**
     * check the SSH username and password.
     *
     * @param sshParams the SSH username and password.
     * @param isForce force to delete the guardian.
     * @param guardian the guardian to be delete.
     */
    private void removeGuardianValidate(SshParams sshParams, boolean isForce, Daemon guardian) {
        // All three failures share the guardian.wrong.ssh.user message. checkUser returns false
        // for a null user, so a missing user already fails the first test. The only caller passes
        // isForce false, so the empty-user and password checks always run, and passwordFree waives
        // the password.
        if (!checkUser(sshParams.getUsername(), guardian.getPhysicalGuardian().getSshUser()) || !getHash(
                sshParams.getUsername(), guardian.getPhysicalGuardian().getSaltForUser()).equals(
                guardian.getPhysicalGuardian().getHashOfUser())) {
            throw RemoteGuardianException.guardianNameErrorFailure(Translator.toLocale("guardian.wrong.ssh.user"));
        }
        if (!isForce) {
            if (sshParams.getUsername() == null || sshParams.getUsername().length() == 0) {
                throw RemoteGuardianException.guardianNameErrorFailure(Translator.toLocale("guardian.wrong.ssh.user"));
            }
            if (!sshParams.isPasswordFree() && (sshParams.getPassword() == null
                    || sshParams.getPassword().length == 0)) {
                throw RemoteGuardianException.guardianNameErrorFailure(Translator.toLocale("guardian.wrong.ssh.user"));
            }
        }
    }

    /**
     * Undeploy the guardian on the remote server.
     *
     * @param sshParams ssh username and password.
     * @param isForce force to delete the guardian on remote server.
     * @param guardian the guardian to be uninstall.
     */
    private void unDeployGuardianOnRemote(SshParams sshParams, boolean isForce, Daemon guardian) {
        String physicalId = getPhysicalIdByGuardianId(guardian.getId());
        // The physical id is resolved again through the repository from the daemon id. Host,
        // fingerprint and port come from the stored guardian, and the user and password from the
        // request.
        GuardianEnvInfo envInfo = GuardianEnvInfo.builder()
                .id(physicalId)
                .host(guardian.getPhysicalGuardian().getIp())
                .fingerprint(guardian.getPhysicalGuardian().getFingerprint())
                .port(guardian.getPhysicalGuardian().getSshPort())
                .user(sshParams.getUsername())
                .password(sshParams.getPassword())
                .passwordFree(sshParams.isPasswordFree())
                .build();
        try {
            // Waits without a timeout for the uninstall. A failure aborts the removal unless
            // isForce is set; in that case it is logged and the records are removed anyway.
            Future<Boolean> result = guardianService.unDeploy(envInfo);
            result.get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("failed to delete related resource from remote guardian when delete guardian by user. stack "
                    + "trace : ", e);
            if (!isForce) {
                throw RemoteGuardianException.guardianUninstallWithPasswordErrorFailure(e);
            } else {
                return;
            }
        } finally {
            // The password is cleared with NUL characters on every path, including the forced
            // early return.
            if (sshParams.getPassword() != null) {
                Arrays.fill(sshParams.getPassword(), '\0');
            }
        }
    }

    private boolean onlyOneInDaemonList(Daemon guardian) {
        // True only when exactly one daemon references the physical guardian and that daemon is
        // this one; a count of one that belongs to another daemon gives false.
        String physicalId = getPhysicalIdByGuardianId(guardian.getId());
        List<Daemon> daemons = guardianRepository.findByPhysicalGuardianPhysicalId(physicalId);
        return daemons.size() == 1 && daemons.contains(guardian);
    }

    @Override
    public void removeGuardianAndVms(ThorUserDetails user, Daemon guardian, boolean isLastDaemon,
            SshParams sshParams) {
        PhysicalGuardian physicalGuardian = guardian.getPhysicalGuardian();
        // For the last daemon, the latch entry is dropped so a later creation for the same host,
        // user and port takes a fresh latch and deploys; then the daemon, the physical guardian
        // and orphaned JVMs are removed. Otherwise only this daemon is detached and deleted, and
        // both the acting user and the owner, who may differ, get a list refresh.
        if (isLastDaemon) {
            String hash = guardian.getPhysicalGuardian().getIp() + guardian.getPhysicalGuardian().getHashOfUser()
                    + guardian.getPhysicalGuardian().getSshPort();
            latchMap.remove(hash);
            guardianRepository.delete(guardian);
            removePhysicalGuardianAndVms(guardian);
        } else {
            physicalGuardian.getDaemons().remove(guardian);
            guardianRepository.delete(guardian);
            guardianMsgService.sendRefreshGuardianListMsg(user.getId(), guardian.getOwnerId());
        }
    }

    /**
     * Delete all corresponding jvms and physical guardians.
     *
     * @param guardian the currently deleted target guardian
     */
    private void removePhysicalGuardianAndVms(Daemon guardian) {
        synchronized (refreshJvmLock) {
            // Re-reads the row under refreshJvmLock and fails with ResourceNotFoundException if it
            // is already gone.
            String physicalId = guardian.getPhysicalGuardian().getPhysicalId();
            Optional<PhysicalGuardian> physicalGuardianOptional = physicalGuardianRepository.findById(physicalId);
            if (physicalGuardianOptional.isEmpty()) {
                throw new ResourceNotFoundException(ResourceType.PHYSICAL_GUARDIAN, physicalId);
            }
            log.info("start to remove guardian and his jvms. physicalId : {}", physicalId);
            PhysicalGuardian physicalGuardian = physicalGuardianOptional.get();
            Set<Jvm> jvms = physicalGuardian.getJvms();
            LinkedList<Jvm> deleteJvm = new LinkedList<>();
            boolean isDelete = false;
            // Detaches this guardian from every JVM it hosts. A JVM left with no guardian is
            // queued for deletion, while one still shared with another physical guardian survives.
            // Queued JVMs are deleted after the guardian row.
            for (Jvm jvm : jvms) {
                jvm.getPhysicalGuardians().remove(physicalGuardian);
                if (jvm.getPhysicalGuardians().isEmpty()) {
                    jvm.setPhysicalGuardians(null);
                    deleteJvm.add(jvm);
                    isDelete = true;
                }
            }
            physicalGuardianRepository.delete(physicalGuardian);
            if (isDelete) {
                jvmRepository.deleteAll(deleteJvm);
            }
            // Drops the cached VM info kept for this physical id, then refreshes the owner's list.
            guardianMsgManager.getVmInfoMap().remove(guardian.getPhysicalGuardian().getPhysicalId());
            guardianMsgService.sendRefreshGuardianListMsg(guardian.getOwnerId(), guardian.getOwnerId());
        }
    }

    private boolean checkUser(String inputUser, String originUser) {
        // Compares only the first and last characters with the masked stored name, so admin and
        // aaron both pass against a***n; callers always pair it with the salted hash check. A null
        // input fails.
        if (inputUser == null) {
            return false;
        }
        return inputUser.startsWith(originUser.substring(0, 1)) && inputUser.endsWith(
                originUser.substring(originUser.length() - 1));
    }

    private boolean hasUserNameAndPassword(SshParams params) {
        if (!(params.getPassword() == null || params.getUsername() == null)) {
            return params.getPassword().length > 0 && params.getUsername().length() > 0;
        }
        return false;
    }

    /**
     * get all jvms corresponding to the target guardian, and determine whether profiling or recording is in progress. If true,
     * try to stop ongoing ones
     *
     * @param guardian target guardian
     */
    private void stopOngoingProfilingAndSampling(Daemon guardian) {
        // Only JVMs occupied by this guardian's owner are touched. A profiling JVM has its failure
        // listener removed and its agent unloaded, then is released back to RUNNING; a recording
        // JVM has its JFR force-stopped. A GuardianException is logged per JVM so the loop goes
        // on, and forceStopAllJfr is called for the guardian at the end.
        Set<Jvm> javaVirtualMachines = guardian.getPhysicalGuardian().getJvms();
        for (Jvm jvm : javaVirtualMachines) {
            if (!Objects.equals(guardian.getOwnerId(), jvm.getOccupiedBy())) {
                continue;
            }
            try {
                switch (jvm.getProfileState()) {
                    case PROFILING:
                        // The process id passed to the agent is the part of lvmid before the first
                        // '!', so 1234!x gives 1234; escapePhysicalId adds container details when
                        // the JVM runs in one.
                        String physicalId = getPhysicalIdByGuardianId(guardian.getId());
                        String escapedPhysicalId = escapePhysicalId(physicalId, jvm);
                        guardianService.unSubscribeProfilingAgentConnectFailedListener(escapedPhysicalId, jvm.getId());
                        guardianService.unloadProfilingAgent(escapedPhysicalId, jvm.getLvmid().split("!")[0]);
                        self.updateJvmOwner(jvm.getId(), jvm.getOccupiedBy(), ProfileState.RUNNING);
                        break;
                    case RECORDING:
                        recordingManagementService.forceStopJfr(guardian.getId(), jvm.getId());
                        break;
                    default:
                        break;
                }
            } catch (GuardianException ex) {
                log.warn("failed to stop profiling/sampling when delete guardian by user. ex.getMessage() : {}",
                        ex.getMessage());
            }
        }
        recordingManagementService.forceStopAllJfr(guardian);
    }

    @Override
    public List<Daemon> getGuardians(ThorUserDetails user) {
        List<Daemon> guardians;
        // Admins see every guardian and others only their own; transient JVM fields are filled
        // before returning.
        if (user.isAdmin()) {
            guardians = guardianRepository.findAll();
        } else {
            guardians = guardianRepository.findByOwnerId(user.getId());
        }
        filledMessage(guardians);
        return guardians;
    }

    /**
     * Obtain the running state of JVMs associated with the guardian and determine their JVM capabilities such as profiling and
     * sampling.
     *
     * @param daemonList the list to be filled.
     */
    @Override
    public void filledMessage(List<Daemon> daemonList) {
        // A physical guardian shared by several daemons is processed once per daemon, with the
        // same result each time. lvmid must be unique within a guardian, since toMap throws
        // IllegalStateException on a duplicate key.
        daemonList.stream()
                .map(Daemon::getPhysicalGuardian)
                .filter(guardian -> !CollectionUtils.isEmpty(guardian.getJvms()))
                .forEach(physicalGuardian -> {
                    Map<String, Jvm> jvmMap =
                            physicalGuardian.getJvms().stream().collect(Collectors.toMap(Jvm::getLvmid,
                                    Function.identity()));
                    processVmBasicInfos(jvmMap);
                    // A JVM whose owner field is set carries an attach-error message and so gets
                    // enableProfiling false, while sampling depends only on version. A version 8
                    // JVM with an owner gets both false; a version 17 JVM with no owner gets both
                    // true.
                    physicalGuardian.getJvms().forEach(jvm -> {
                        jvm.setEnableSampling(jvm.getJvmVersion() >= MIN_JFR_SUPPORT_VER);
                        jvm.setEnableProfiling(Objects.isNull(jvm.getMessage()));
                    });
                });
    }

    private void processVmBasicInfos(Map<String, Jvm> jvmMap) {
        // The localized JVM_ATTACH_ERROR text receives the JVM name, its process id from the lvmid
        // prefix, and the owner twice; JVMs without an owner keep their message unchanged.
        jvmMap.values()
                .stream()
                .filter(jvm -> Strings.isNotEmpty(jvm.getOwner()))
                .forEach(jvm -> jvm.setMessage(
                        Translator.toLocale(ErrorCode.JVM_ATTACH_ERROR.getId(),
                                Arrays.asList(jvm.getName(), jvm.getLvmid().split("!")[0], jvm.getOwner(),
                                        jvm.getOwner()))));
    }

    @Override
    public List<Daemon> getAllGuardians() {
        return guardianRepository.findAll();
    }

    @Override
    public Optional<JvmDetail> getJvm(String guardianId, String jvmId) {
        // Resolving the physical id throws if the guardian is missing. A JVM not attached to that
        // physical guardian yields empty without any remote calls.
        String physicalId = getPhysicalIdByGuardianId(guardianId);
        return getJvmEntity(physicalId, jvmId).map(jvm -> {
            String vmId = jvm.getLvmid().split("!")[0];
            String escapedPhysicalId = escapePhysicalId(physicalId, jvm);

            String[] jdk;
            Properties args;
            Properties props;
            try {
                // Makes three blocking remote reads. The version output is split on newlines: the
                // first line becomes vmVersion and the last becomes jdkVersion, so a one-line
                // output sets both to that line.
                jdk = guardianService.getJDkVersion(escapedPhysicalId, vmId).get().split("\n");
                args = guardianService.getVmArguments(escapedPhysicalId, vmId).get();
                props = guardianService.getVmSystemProperties(escapedPhysicalId, vmId).get();
            } catch (ExecutionException e) {
                // A GuardianException cause goes to ExceptionHelper.handleException with the pid
                // and JVM name. If that returns, or the cause is anything else, the generic
                // command-failed error is thrown.
                log.error("failed to get jvm info by restApi. stack trace : ", e);
                Throwable cause = e.getCause();
                if (cause instanceof GuardianException) {
                    ExceptionHelper.handleException((GuardianException) cause, vmId, jvm.getName());
                }
                throw new BadRequestException(Translator.toLocale("guardian.cmd.execution.failed"));
            } catch (InterruptedException e) {
                log.error("failed to get jvm info by restApi. stack trace : ", e);
                throw new BadRequestException(Translator.toLocale("guardian.cmd.execution.failed"));
            }
            // Stores the fetched jvm_args on every row returned for this pid whose lvmid prefix
            // equals it, then flushes, before the detail is built.
            List<Jvm> vmInDbList = jvmRepository.findAllByLvmid(vmId);
            vmInDbList.forEach(item -> {
                if (item.getLvmid().split("!")[0].equals(vmId)) {
                    item.setArgument(args.getProperty("jvm_args"));
                }
            });
            jvmRepository.saveAllAndFlush(vmInDbList);
            return JvmDetail.builder()
                    .id(jvm.getId())
                    .lvmid(vmId)
                    .vmVersion(jdk[0])
                    .jdkVersion(jdk[jdk.length - 1])
                    .jvmArguments(args)
                    .properties(props)
                    .name(jvm.getName())
                    .host(jvm.getHost())
                    .occupiedBy(jvm.getOccupiedBy())
                    .profileState(jvm.getProfileState())
                    .build();
        });
    }

    @Override
    public Optional<Jvm> getJvmEntity(String physicalId, String jvmId) {
        // Returns the JVM only when one of its physical guardians has the given id, so a valid JVM
        // id on another host gives empty.
        Optional<Jvm> optionalJvm = jvmRepository.findById(jvmId);
        if (optionalJvm.isEmpty()) {
            return Optional.empty();
        }
        Jvm jvm = optionalJvm.get();
        for (PhysicalGuardian physicalGuardian : jvm.getPhysicalGuardians()) {
            if (physicalGuardian.getPhysicalId().equals(physicalId)) {
                return Optional.of(jvm);
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<Daemon> getGuardian(String guardianId) {
        return guardianRepository.findById(guardianId);
    }

    @Override
    @Transactional
    public void updatePhysicalGuardianState(ThorUserDetails user, String physicalId, GuardianRunningState state,
            String failedCause) {
        // Runs inside a transaction and under refreshJvmLock. A missing row is logged and skipped,
        // for example when a callback arrives after a failed deploy deleted the guardian.
        synchronized (refreshJvmLock) {
            Optional<PhysicalGuardian> optionalPhysicalGuardian = physicalGuardianRepository.findById(physicalId);
            if (optionalPhysicalGuardian.isEmpty()) {
                log.warn("fail to update guardian, physicalGuardian is null, physicalId: {}, state: {}", physicalId,
                        state);
                return;
            }
            PhysicalGuardian physicalGuardian = optionalPhysicalGuardian.get();
            // Only this exact cause text sets ipChanged, which excludes the guardian from
            // getExistedPhysicalGuardian matching and from the remote uninstall on removal.
            if ("The IP address of the remote host is changed.".equals(failedCause)) {
                physicalGuardian.setIpChanged(true);
            }
            GuardianSession session = profilerDaemon.getGuardianSession(physicalId);
            if (session != null) {
                physicalGuardian.setIsRunningInContainer(session.isRunningInContainer());
                physicalGuardian.setContainerId(session.getContainerId());
            }
            // The cause is overwritten every time, so a CONNECTED update, which passes null,
            // clears the previous failure text.
            physicalGuardian.setState(state);
            physicalGuardian.setCause(failedCause);
            physicalGuardianRepository.saveAndFlush(physicalGuardian);
            log.warn("success to update physicalGuardian, physicalId: {}, state: {}", physicalId, state);
            List<VmBasicInfo> runningJavaProcesses = new ArrayList<>();
            // Processes are listed only for CONNECTED. Any other state passes an empty list, so
            // refreshJvms treats every stored JVM as gone, detaching this guardian and deleting
            // the JVMs no other guardian hosts. Afterwards the host latch is opened for waiting
            // creators and a list refresh is sent, with a null user id when called from listeners
            // or resets.
            if (state.equals(GuardianRunningState.CONNECTED)) {
                runningJavaProcesses = guardianService.listVms(physicalGuardian.getPhysicalId(), HEART_BEAT_DISABLED);
            }
            self.refreshJvms(physicalGuardian, runningJavaProcesses);
            notifyCountDownLatch(physicalGuardian);
            guardianMsgService.sendRefreshGuardianListMsg(user == null ? null : user.getId());
        }
    }

    @Override
    public void updateJvmOwner(String jvmId, String userId, ProfileState state) {
        synchronized (refreshJvmLock) {
            Optional<Jvm> optional = jvmRepository.findById(jvmId);
            if (optional.isEmpty()) {
                return;
            }
            Jvm jvm = optional.get();
            // RUNNING releases the JVM only when userId equals the current occupant, including
            // when both are null. Any other state claims the JVM for userId and stamps the start
            // time as yyyy/MM/dd HH:mm:ss. Every owner of every daemon on every guardian hosting
            // the JVM then gets a list refresh.
            if (state == ProfileState.RUNNING) {
                if (Objects.equals(userId, jvm.getOccupiedBy())) {
                    jvm.setProfileState(state);
                    jvm.setOccupiedBy(null);
                    jvm.setProfilingStartTime(null);
                }
            } else {
                jvm.setProfileState(state);
                jvm.setOccupiedBy(userId);
                jvm.setProfilingStartTime(sdf.format(new Date()));
            }
            jvmRepository.save(jvm);
            for (PhysicalGuardian physicalGuardian : jvm.getPhysicalGuardians()) {
                for (Daemon daemon : physicalGuardian.getDaemons()) {
                    String otherUserId = daemon.getOwnerId();
                    guardianMsgService.sendRefreshGuardianListMsg(otherUserId);
                }
            }
        }
    }

    @Override
    @Transactional
    public void stopAllProfiling(ThorUserDetails user) {
        synchronized (refreshJvmLock) {
            // Walks every guardian in the system, but stopSingleProfiling only acts on JVMs this
            // user occupies and is profiling. A physical guardian reached through several daemons
            // finds nothing to do on later visits after a successful first visit set those JVMs to
            // RUNNING.
            List<Daemon> guardians = guardianRepository.findAll();
            for (Daemon guardian : guardians) {
                stopSingleProfiling(user, guardian);
            }
        }
    }

    @Override
    @Transactional
    public void stopAllProfiling(ThorUserDetails user, String jvmId) {
        synchronized (refreshJvmLock) {
            // Same walk, restricted to one JVM id and without the heap dump, GC log and thread
            // dump cleanup of the user-wide variant.
            List<Daemon> guardians = guardianRepository.findAll();
            for (Daemon guardian : guardians) {
                stopSingleProfiling(user, jvmId, guardian);
            }
        }
    }

    /**
     * Stop the profiling task of the user on the given jvm of the guardian.
     *
     * @param user   the user who currently operates this guardian.
     * @param jvmId  corresponding to the jvm where the profiling is stopped.
     * @param guardian the target guardian in which the jvm is set.
     */
    private void stopSingleProfiling(ThorUserDetails user, String jvmId, Daemon guardian) {
        Set<String> updateOwnerJvmSet = new HashSet<>();
        for (Jvm jvm : guardian.getPhysicalGuardian().getJvms()) {
            // Check that user owns the jvm and need stop profiling.
            if (user.getId().equals(jvm.getOccupiedBy()) && jvm.getProfileState() == ProfileState.PROFILING
                    && jvm.getId().equals(jvmId)) {
                // The id is recorded before the remote calls, so owners of that JVM still get a
                // list refresh even when unloading throws; the owner reset runs only after a
                // successful unload. Changes are made on the Jvm objects reached from the
                // guardian, and the guardian is saved after the loop.
                try {
                    updateOwnerJvmSet.add(jvm.getId());
                    String physicalId = getPhysicalIdByGuardianId(guardian.getId());
                    String escapedPhysicalId = escapePhysicalId(physicalId, jvm);
                    guardianService.unSubscribeProfilingAgentConnectFailedListener(escapedPhysicalId, jvmId);
                    guardianService.unloadProfilingAgent(escapedPhysicalId, jvm.getLvmid().split("!")[0]);
                    updateJvmOwnerWhenStopSingleProfiling(jvm, user.getId());
                } catch (GuardianException ex) {
                    log.warn("failed to stop ongoing profiling. stack trace ; ", ex);
                }
            }
        }
        guardianRepository.save(guardian);
        // Refresh messages go to the owners of every daemon on every physical guardian hosting a
        // changed JVM, not only to this guardian's daemons.
        for (Jvm jvm : guardian.getPhysicalGuardian().getJvms()) {
            if (!updateOwnerJvmSet.contains(jvm.getId())) {
                continue;
            }
            for (PhysicalGuardian physicalGuardian : jvm.getPhysicalGuardians()) {
                for (Daemon daemon : physicalGuardian.getDaemons()) {
                    String otherUserId = daemon.getOwnerId();
                    guardianMsgService.sendRefreshGuardianListMsg(otherUserId);
                }
            }
        }
    }

    /**
     * Stop the profiling tasks of the user on the guardian and stop the related heapdump, gclog and threaddump work.
     *
     * @param user   the user who currently operates this guardian.
     * @param guardian the target guardian in which the jvm is set.
     */
    private void stopSingleProfiling(ThorUserDetails user, Daemon guardian) {
        Set<String> updateOwnerJvmSet = new HashSet<>();
        for (Jvm jvm : guardian.getPhysicalGuardian().getJvms()) {
            // Check that user owns the jvm and need stop profiling.
            if (user.getId().equals(jvm.getOccupiedBy()) && jvm.getProfileState() == ProfileState.PROFILING) {
                // Besides unloading the agent and resetting the owner, this clears the user's heap
                // dump, GC log parsing and thread dump work for the JVM. A GuardianException at
                // any step skips the remaining steps for that JVM only.
                try {
                    updateOwnerJvmSet.add(jvm.getId());
                    String physicalId = getPhysicalIdByGuardianId(guardian.getId());
                    String escapedPhysicalId = escapePhysicalId(physicalId, jvm);
                    guardianService.unSubscribeProfilingAgentConnectFailedListener(escapedPhysicalId, jvm.getId());
                    guardianService.unloadProfilingAgent(escapedPhysicalId, jvm.getLvmid().split("!")[0]);
                    updateJvmOwnerWhenStopSingleProfiling(jvm, user.getId());
                    heapDumpManagementService.stopHeapDumpByUser(user.getId(), jvm.getId(), "");
                    gcLogManageService.stopGcLogParseByUser(user.getId(), jvm.getId());
                    threadDumpManageService.clearThreadDump(user.getId(), jvm.getId());
                    threadDumpManageService.clearThreadRecordMap(jvm.getId());
                } catch (GuardianException ex) {
                    log.warn("failed to stop ongoing profiling. stack trace ; ", ex);
                }
            }
        }
        guardianRepository.save(guardian);
        for (Jvm jvm : guardian.getPhysicalGuardian().getJvms()) {
            if (!updateOwnerJvmSet.contains(jvm.getId())) {
                continue;
            }
            for (PhysicalGuardian physicalGuardian : jvm.getPhysicalGuardians()) {
                for (Daemon daemon : physicalGuardian.getDaemons()) {
                    String otherUserId = daemon.getOwnerId();
                    guardianMsgService.sendRefreshGuardianListMsg(otherUserId);
                }
            }
        }
    }

    private void updateJvmOwnerWhenStopSingleProfiling(Jvm jvm, String userId) {
        // In-memory version of updateJvmOwner's RUNNING branch, with no save and no message here;
        // the caller persists and notifies.
        if (Objects.equals(userId, jvm.getOccupiedBy())) {
            jvm.setProfileState(ProfileState.RUNNING);
            jvm.setOccupiedBy(null);
            jvm.setProfilingStartTime(null);
        }
    }

    @Override
    public void refreshAllGuardians() {
        // Runs three resets in order: open recordings are closed out, JVM occupations are
        // released, then every physical guardian is marked DISCONNECTED and gets a fresh state
        // listener.
        resetRecordings();
        resetJvms();
        resetGuardian();
    }

    private void resetRecordings() {
        List<JvmRecording> recordings = recordingManagementService.getAllRecordings();
        for (JvmRecording recording : recordings) {
            // RECORDING and SCHEDULED recordings are marked FAILED. CANCELED ones are deleted on
            // behalf of their creator, using a user built from the creator id with no authorities.
            // Other states are kept.
            switch (recording.getState()) {
                case RECORDING:
                case SCHEDULED:
                    recordingManagementService.updateRecordingState(recording.getId(), JvmRecordState.FAILED);
                    break;
                case CANCELED:
                    ThorUserDetails user = new ThorUserDetails();
                    user.setId(recording.getCreatedBy());
                    user.setAuthorities(new ArrayList<>());
                    recordingManagementService.deleteRecording(user, recording.getId(), false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set all jvms that are currently profiling/recording back to the running state.
     */
    private void resetJvms() {
        List<Jvm> jvms = jvmRepository.findAll();
        for (Jvm jvm : jvms) {
            // updateJvmOwner is called with the JVM's own occupant, so the userId check always
            // passes and every profiling or recording JVM returns to RUNNING with no occupant.
            switch (jvm.getProfileState()) {
                case PROFILING:
                case RECORDING:
                    self.updateJvmOwner(jvm.getId(), jvm.getOccupiedBy(), ProfileState.RUNNING);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For the guardian information saved last time, set the current state to <b>disconnected</b> state and re-establish the
     * connection.
     */
    private void resetGuardian() {
        List<PhysicalGuardian> pGuardians = physicalGuardianRepository.findAll();
        for (PhysicalGuardian pGuardian : pGuardians) {
            // Marking DISCONNECTED first also clears the guardian's JVM links through refreshJvms
            // with an empty list. The listener registered next brings later remote state changes
            // through setGuardianStatus. A GuardianException for one guardian is logged and the
            // loop continues.
            try {
                self.updatePhysicalGuardianState(null, pGuardian.getPhysicalId(), GuardianRunningState.DISCONNECTED,
                        null);
                guardianService.registerListener(pGuardian.getPhysicalId(),
                        (state, messages) -> setGuardianStatus(pGuardian, state, messages));
            } catch (GuardianException ex) {
                log.warn("failed to register listener to guardian when reset guardian. physicalId : {}. stack trace : ",
                        pGuardian.getPhysicalId(), ex);
            }
        }
    }

    /**
     * Set the guardian status according to the state reported by the listener.
     *
     * @param pGuardian {@link PhysicalGuardian}
     * @param state {@link GuardianState}
     * @param messages error message
     */
    private void setGuardianStatus(PhysicalGuardian pGuardian, GuardianState state, String messages) {
        // Same mapping as the deploy callback but with no user, so list refreshes are sent with a
        // null user id.
        switch (state) {
            case CONNECTED:
                self.updatePhysicalGuardianState(null, pGuardian.getPhysicalId(), GuardianRunningState.CONNECTED, null);
                break;
            case DISCONNECTED:
            case TERMINATED:
            case ERROR:
                self.updatePhysicalGuardianState(null, pGuardian.getPhysicalId(), GuardianRunningState.DISCONNECTED,
                        messages);
                break;
            default:
                break;
        }
    }

    /**
     * Refresh the running status of jvms associated with guardian.
     *
     * @param originGuardian  {@link PhysicalGuardian}
     * @param runningJavaProcesses current running list.
     * @return the refreshed guardian
     */
    @Override
    public PhysicalGuardian refreshJvms(PhysicalGuardian originGuardian, List<VmBasicInfo> runningJavaProcesses) {
        synchronized (refreshJvmLock) {
            // read under the lock, so owner changes made by updateJvmOwner meanwhile are not saved over
            originGuardian = physicalGuardianRepository.findById(originGuardian.getPhysicalId()).orElse(originGuardian);
            // Worked case: stored {A, B} and running {B, C}. A is dead, so this guardian is
            // detached from it, and if no guardian is left, A is removed from the set and queued
            // for deletion. C is saved as new, so addCount is 1, and B gets its version and owner
            // updated if they differ.
            Set<Jvm> existedJavaProcessesInGuardian = originGuardian.getJvms();
            LinkedList<Jvm> deleteJvmList = getDeleteJvm(runningJavaProcesses, existedJavaProcessesInGuardian,
                    originGuardian);
            existedJavaProcessesInGuardian.removeAll(deleteJvmList);
            int addCount = saveJvm(runningJavaProcesses, existedJavaProcessesInGuardian, originGuardian);
            boolean isRefresh = updateJvm(runningJavaProcesses, existedJavaProcessesInGuardian);
            // Any change saves the guardian. A JpaObjectRetrievalFailureException on save is
            // logged rather than thrown, so the refresh still completes and notifies.
            if (deleteJvmList.size() + addCount > 0 || isRefresh) {
                originGuardian.setJvms(existedJavaProcessesInGuardian);
                log.warn("success to update physicalGuardian after jvm changed, physicalId: {}, state: {}",
                        originGuardian.getPhysicalId(), originGuardian.getState());
                try {
                    physicalGuardianRepository.save(originGuardian);
                } catch (JpaObjectRetrievalFailureException e) {
                    log.error("Failed to save origin Guardian.", e);
                }
                isRefresh = Boolean.TRUE;
            }
            // Orphaned JVMs are deleted after the guardian save, once the set no longer holds
            // them; a retrieval failure here is again only logged.
            if (!deleteJvmList.isEmpty()) {
                try {
                    jvmRepository.deleteAll(deleteJvmList);
                } catch (JpaObjectRetrievalFailureException e) {
                    log.error("Failed to delete the JVM process.", e);
                }
                isRefresh = Boolean.TRUE;
            }
            // Notifies the owner of every daemon on this physical guardian when anything was
            // added, removed or updated.
            if (isRefresh) {
                Set<Daemon> daemons = originGuardian.getDaemons();
                for (Daemon daemon : daemons) {
                    String userId = daemon.getOwnerId();
                    guardianMsgService.sendRefreshGuardianListMsg(userId);
                }
            }
            return originGuardian;
        }
    }

    /**
     * Save the running java processes not yet known to the guardian and return how many were added.
     */
    private int saveJvm(List<VmBasicInfo> runningJavaProcesses, Set<Jvm> existedJavaProcessesInGuardian,
            PhysicalGuardian physicalGuardian) {
        List<VmBasicInfo> newProcesses = newJavaProcesses(runningJavaProcesses, existedJavaProcessesInGuardian);
        int newCount = 0;
        // This is reached only from refreshJvms, so jvmLock is taken while refreshJvmLock is
        // already held.
        synchronized (jvmLock) {
            newCount = saveNewJvms(existedJavaProcessesInGuardian, physicalGuardian, newProcesses, newCount);
        }
        return newCount;
    }

    private int saveNewJvms(Set<Jvm> existedJavaProcessesInGuardian, PhysicalGuardian physicalGuardian,
            List<VmBasicInfo> newProcesses, int newCount) {
        int tmpNewCount = newCount;
        // Skips a process only when a stored row with the same host and pid is already linked to
        // this physical guardian; rows linked only to other guardians do not stop a new row. An
        // integrity violation on save is rethrown as GuardianException and ends the whole refresh.
        for (VmBasicInfo newOne : newProcesses) {
            // If the new process exists in the lvmid table previously and is displayed in the guardian, not save.
            List<Jvm> vmInDbList = jvmRepository.findAllByHostAndLvmid(newOne.getHost(), newOne.getPid());
            AtomicBoolean physicalGuardianExist = new AtomicBoolean(Boolean.FALSE);
            vmInDbList.forEach(item -> item.getPhysicalGuardians().forEach(phyItem -> {
                if (Objects.equals(phyItem.getPhysicalId(), physicalGuardian.getPhysicalId())) {
                    physicalGuardianExist.set(Boolean.TRUE);
                }
            }));
            if (!physicalGuardianExist.get()) {
                Jvm vm = new Jvm(newOne, physicalGuardian);
                existedJavaProcessesInGuardian.add(vm);
                try {
                    jvmRepository.saveAndFlush(vm);
                    ++tmpNewCount;
                } catch (DataIntegrityViolationException e) {
                    log.error("Failed to save the java process.");
                    throw new GuardianException(e.getMessage());
                }
            }
        }
        return tmpNewCount;
    }

    private String getArgument(PhysicalGuardian physicalGuardian, VmBasicInfo newOne) {
        Properties vmArguments =
                GuardianHelper.getInstance().getVmArguments(physicalGuardian.getPhysicalId(), newOne.getPid());
        String jvmArgs = vmArguments.getProperty("jvm_args");
        return jvmArgs == null ? "" : jvmArgs.length() <= 1024 ? jvmArgs : jvmArgs.substring(0, 1020) + "....";
    }

    /**
     * Mutates each dead JVM's guardian set by removing this guardian. Only JVMs left with an empty
     * set are returned, so dead JVMs still hosted elsewhere are not deleted.
     */
    private LinkedList<Jvm> getDeleteJvm(List<VmBasicInfo> runningJavaProcesses,
            Set<Jvm> existedJavaProcessesInGuardian, PhysicalGuardian physicalGuardian) {
        List<Jvm> diedProcesses = diedJavaProcesses(runningJavaProcesses, existedJavaProcessesInGuardian);
        LinkedList<Jvm> delete = new LinkedList<>();
        for (Jvm died : diedProcesses) {
            Set<PhysicalGuardian> guardianOfVm = died.getPhysicalGuardians();
            guardianOfVm.remove(physicalGuardian);
            // After removing the guardian, there is no other guardian hosting the jvm, which is deleted
            if (guardianOfVm.size() == 0) {
                delete.add(died);
            }
        }
        return delete;
    }

    /**
     * Running entries with an empty pid are dropped. For a matched stored JVM whose version or
     * owner differs, both are overwritten and true is returned; unmatched or unchanged entries are
     * skipped. A duplicate pid among the running entries, or a duplicate lvmid among stored JVMs,
     * makes toMap throw IllegalStateException. Example: stored version 8 with no owner, reported
     * 11 with an owner, gives an update and true.
     */
    private boolean updateJvm(List<VmBasicInfo> runningJavaProcesses, Set<Jvm> existedJavaProcessesInGuardian) {
        Map<String, VmBasicInfo> vmBasicInfoMap =
                runningJavaProcesses.stream()
                        .filter(info -> Strings.isNotEmpty(info.getPid()))
                        .collect(Collectors.toMap(VmBasicInfo::getPid, Function.identity()));
        Map<String, Jvm> jvmMap =
                existedJavaProcessesInGuardian.stream()
                        .filter(info -> Strings.isNotEmpty(info.getLvmid().split("!")[0]))
                        .collect(Collectors.toMap(Jvm::getLvmid, Function.identity()));
        boolean shouldPush = false;
        for (Map.Entry<String, VmBasicInfo> entry :vmBasicInfoMap.entrySet()) {
            Jvm current = jvmMap.get(entry.getKey());
            if (current == null || (current.getJvmVersion() == entry.getValue().getJvmVersion()
                    && Objects.equals(current.getOwner(), entry.getValue().getOwner()))) {
                continue;
            }
            current.setJvmVersion(entry.getValue().getJvmVersion());
            current.setOwner(entry.getValue().getOwner());
            shouldPush = true;
        }
        return shouldPush;
    }

    private List<VmBasicInfo> newJavaProcesses(List<VmBasicInfo> runningInstance, Set<Jvm> existedInstances) {
        List<VmBasicInfo> newInstances = new LinkedList<>();
        for (VmBasicInfo javaProcess : runningInstance) {
            // isSameVM is given the stored JVM's own host together with the running process; a
            // process that matches no stored JVM is new.
            boolean isExist =
                    existedInstances.stream().anyMatch(vm -> vm.isSameVM(vm.getHost(), javaProcess));
            if (!isExist) {
                newInstances.add(javaProcess);
            }
        }
        return newInstances;
    }

    private List<Jvm> diedJavaProcesses(List<VmBasicInfo> runningInstance, Set<Jvm> existedInstance) {
        List<Jvm> died = new LinkedList<>();
        for (Jvm existed : existedInstance) {
            // The inverse scan: a stored JVM that matches no running process is dead, so an empty
            // running list marks all of them dead.
            boolean isLive = runningInstance.stream().anyMatch(aLiveVm -> existed.isSameVM(existed.getHost(),
                    aLiveVm));
            if (!isLive) {
                died.add(existed);
            }
        }
        return died;
    }

    @Override
    public String getPhysicalIdByGuardianId(String guardianId) {
        // Throws ResourceGuardianIdNotFoundException when the guardian or its physical guardian is
        // missing.
        return getPhysicalGuardian(guardianId).getPhysicalId();
    }

    @Override
    public Result<Void> checkJvmSamplingSupport(String guardianId, String jvmId) {
        String physicalId = getPhysicalIdByGuardianId(guardianId);
        Jvm jvm = getJvmEntity(physicalId, jvmId).get();
        // Support is decided from the target's system properties. Majors below 8 or above 21 fail
        // with code -2. Version 8 passes only when JdkUtils accepts the JDK itself; otherwise the
        // OS release and os.arch choose between a not-supported and an invalid-version message.
        // Versions 9 to 21 pass. Remote failures and GuardianException also give -2 with a busy
        // message. Example: 17 succeeds, while 7 and 22 fail with -2.
        try {
            String escapedPhysicalId = escapePhysicalId(physicalId, jvm);
            Properties vmSystems = guardianService.getVmSystemProperties(escapedPhysicalId, jvm.getLvmid().split("!")[0])
                    .get();
            int jvmVersion = JdkUtils.getJDKVersion(vmSystems);
            if (jvmVersion < 8 || jvmVersion > 21) {
                return Result.failure(-2, Translator.toLocale("target.jvm.version.not.supported"));
            }
            if (jvmVersion == 8 && !JdkUtils.checkJdkIsHuaWeiJDK(vmSystems)) {
                Properties osRelease = guardianService.getOsRelease(escapedPhysicalId, jvm.getLvmid().split("!")[0]).get();
                if (JdkUtils.checkSystemSupportBiShengJdk(osRelease, String.valueOf(vmSystems.get("os.arch")))) {
                    return Result.failure(Translator.toLocale("sampling.jvm.not.supported"));
                } else {
                    return Result.failure(Translator.toLocale("sampling.jvm.version.invalid"));
                }
            }
            return Result.success();
        } catch (InterruptedException | ExecutionException | GuardianException ex) {
            log.error("failed to checkJvmSamplingSupport.", ex);
            return Result.failure(-2, Translator.toLocale("target.jvm.is.busy"));
        }
    }

    /**
     * Obtain PhysicalGuardian object by Guardian ID.
     *
     * @param guardianId Guardian ID.
     * @return <b>PhysicalGuardian</b> object
     */
    private PhysicalGuardian getPhysicalGuardian(String guardianId) {
        // A missing guardian and a guardian with no physical guardian both raise
        // ResourceGuardianIdNotFoundException, told apart by resource type.
        Optional<Daemon> guardianOptional = guardianRepository.findById(guardianId);
        if (guardianOptional.isEmpty()) {
            throw new ResourceGuardianIdNotFoundException(ResourceType.GUARDIAN, guardianId);
        }
        if (guardianOptional.get().getPhysicalGuardian() == null) {
            throw new ResourceGuardianIdNotFoundException(ResourceType.PHYSICAL_GUARDIAN, guardianId);
        }
        PhysicalGuardian physicalGuardian = guardianOptional.get().getPhysicalGuardian();
        log.debug("get physical guardianId {} by logic guardianId {}", physicalGuardian.getPhysicalId(), guardianId);
        return physicalGuardian;
    }

    /**
     * Build guardianId of k8s.
     *
     * @param pId Physical ID.
     */
    @Override
    public String escapePhysicalId(String pId, Jvm jvm) {
        String physicalId = pId;
        // The id is extended only when a JVM is given, its namespace, pod and container are all
        // non-empty, and getIsRunningInK8S is true. The parts are joined with underscores, so p1
        // with ns, web and app gives p1_ns_web_app. Otherwise the id is returned unchanged.
        if (jvm != null
                && !StringUtils.isEmpty(jvm.getNamespace())
                && !StringUtils.isEmpty(jvm.getPodName())
                && !StringUtils.isEmpty(jvm.getContainerName())
                && jvm.getIsRunningInK8S()) {
            physicalId = pId + '_' + jvm.getNamespace() + '_' + jvm.getPodName() + '_' + jvm.getContainerName();
        }
        return physicalId;
    }
}
