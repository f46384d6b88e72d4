/*
 * Helpers for a profiling server that check a JVM's profiling state, build per-target profiling
 * settings, and reshape profiler ProfileEvent and ProfileResponse messages into the forms the
 * server passes on. Each settings builder takes the guardian id from the request and, as vid, the
 * part of the JVM's lvmid before the first "!". The connection-pool path runs
 * connectPoolConverter, which hands each event to addProfileEvent and then calls wrapperPoolData.
 * Between those two passes, the caller's builder list and a single ProfileEvent.Builder act as
 * shared scratch state. The JDBC and CQL helpers replace the statement text with a
 * Druid-parameterized form, and getJvmRuntimeState flattens one RuntimeState snapshot into a
 * JvmRuntimeState.
 */
package com.huawei.r2d2.be.server.util;

import com.alibaba.druid.sql.parser.ParserException;
import com.alibaba.druid.sql.visitor.ParameterizedOutputVisitorUtils;
import com.huawei.r2d2.be.profiling.io.fileio.ProfilingFileSetting;
import com.huawei.r2d2.be.profiling.nosql.cassandra.CassandraTransEvent;
import com.huawei.r2d2.be.profiling.nosql.cassandra.ProfilingCassandraSetting;
import com.huawei.r2d2.be.profiling.nosql.hbase.ProfilingHbaseSetting;
import com.huawei.r2d2.be.profiling.servlet.ProfilingServletSetting;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.ProfileState;
import com.huawei.r2d2.be.server.exception.ActionConflictException;
import com.huawei.r2d2.be.server.exception.BadRequestException;
import com.huawei.r2d2.be.server.exception.ResourceGuardianIdNotFoundException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.exception.WebSocketOperationException;
import com.huawei.r2d2.be.server.websocket.event.JvmRuntimeState;
import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;
import com.huawei.thor.profiler.message.MapVal;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.message.RuntimeState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProfileUtils {
       /**
        * Overall cap on concurrent profiling sessions; the per-user cap below is 10, a fifth of
        * this 50.
        */
       public static final int MAX_CONCURRENT_PROFILING_SESSION = 50;

       public static final int MAX_CONCURRENT_PROFILING_SESSION_BY_SAME_USER = 10;
       public static final int THRESHOLD_MIN = 0;
       public static final int THRESHOLD_MAX = 10_000_000;

       public static final int IO_THRESHOLD_MIN = 0;
       public static final int IO_THRESHOLD_MAX = 1_000_000;

       public static final String ERROR_PATH = "/queue/profile/jvms/";

       public static final int GC_ABNORMAL = -1;
       /**
        * Shared across threads as a ConcurrentHashMap. Lombok's static getter returns this same
        * map, so callers read and update it in place, and the map rejects null keys and values.
        */
       @Getter
       private static Map<String, Boolean> jvmAliveMap = new ConcurrentHashMap<>();

       /**
        * Returns true when the exception is one of the three listed not-found or conflict types,
        * or when the audit operation is START_PROFILE, whatever the exception is. A null exception
        * fails every instanceof test and a null operation fails the equals, so both fall through
        * to false.
        */
       public static boolean checkIsStopProfilingExp(ThorException exception, String auditOperation) {
              return exception instanceof ResourceNotFoundException
                     || exception instanceof ResourceGuardianIdNotFoundException
                     || exception instanceof ActionConflictException
                     || AuditOperations.START_PROFILE.name().equals(auditOperation);
       }

       /**
        * Throws unless the profile state is exactly PROFILING; because of Objects.equals, a null
        * state throws this exception too rather than a NullPointerException. The log shows only
        * the lvmid text before the first "!", so "abc!xyz" logs "abc", and a lvmid without "!" is
        * logged whole.
        */
       public static void checkJvmIsInProfilingStat(AuditOperations auditOperation, Jvm jvm) {
              if (!Objects.equals(jvm.getProfileState(), ProfileState.PROFILING)) {
                     log.warn("jvm id {} is not in profiling state", jvm.getLvmid().split("!")[0]);
                     // The split literals passed to Translator.toLocale join into the single key
                     // jvm.in.wrong.state.
                     throw new WebSocketOperationException(auditOperation,
                                                           new BadRequestException(Translator.toLocale("jvm.in"
                                                                                                       + ".wrong"
                                                                                                       + ".state")));
              }
       }

       /**
        * Stack-trace capture is switched off here and the caller chooses the threshold;
        * buildServletSettings builds the same shape for servlets.
        */
       public static ProfilingFileSetting buildFileSettings(ProfileRequest message, Jvm jvm, int threshold) {
              return ProfilingFileSetting.builder()
                                         .gid(message.getEscapedPhysicalGuardianId())
                                         .vid(jvm.getLvmid().split("!")[0])
                                         .threshold(threshold)
                                         .isStackTraceSwitch(false)
                                         .build();
       }

       /**
        * Reads profileResponse and fills both events and profileBuilder, so callers pass a fresh
        * list and builder unless they want earlier state carried over. The output holds first the
        * druid events that carry their own config, in response order, and then every rebuilt pool
        * event that received a config. An event whose own parameter holds a config but whose pool
        * type is not druid adds only that config and is not returned itself.
        */
       public static List<ProfileEvent> connectPoolConverter(List<ProfileEvent> profileResponse,
                                                             List<ProfileEvent.Builder> events,
                                                             ProfileEvent.Builder profileBuilder) {
              List<ProfileEvent> profileEventList = new ArrayList<>();
              profileResponse.forEach(profileEvent -> {
                     addProfileEvent(events, profileBuilder, profileEventList, profileEvent);
              });
              wrapperPoolData(events, profileBuilder, profileEventList);
              return profileEventList;
       }

       /**
        * Second pass: every pending builder gets the single cached config under its own pool-type
        * key, so all of them share the last config seen in the response. A builder is returned
        * only if that key now has a value, so when no event carried a config, every pending
        * builder is dropped.
        */
       private static void wrapperPoolData(List<ProfileEvent.Builder> events, ProfileEvent.Builder profileBuilder,
                                           List<ProfileEvent> profileEventList) {
              events.forEach(profileEvent -> {
                     MapVal config = profileBuilder.getParameterMap().get("config");
                     if (config != null) {
                            // putParameter changes the builder itself; the message returned by
                            // build() is discarded.
                            profileEvent.putParameter(profileEvent.getAttributesMap().get("poolType"), config).build();
                     }
              });
              events.stream().forEach(profileEvent -> {
                     MapVal parameter = profileEvent.getParameterMap().get(profileEvent.getAttributesMap().get("poolType"));
                     if (parameter != null) {
                            profileEventList.add(profileEvent.build());
                     }
              });
       }

       /**
        * Only the "poolType" attribute matters; its value names the parameter that would hold that
        * pool's config. If such a parameter is present, the config is cached; otherwise a trimmed
        * copy of the event is queued in events for the second pass.
        */
       private static void addProfileEvent(List<ProfileEvent.Builder> events, ProfileEvent.Builder profileBuilder,
                                           List<ProfileEvent> profileEventList, ProfileEvent profileEvent) {
              profileEvent.getAttributesMap().forEach((key, val) -> {
                     if (Objects.equals(key, "poolType")) {
                            MapVal configMap = profileEvent.getParameterMap().get(val);
                            if (configMap != null) {
                                   cacheConfigData(profileBuilder, profileEventList, profileEvent, val, configMap);
                            } else {
                                   ProfileEvent.Builder profileEventBuilder = buildEvent(profileEvent, key, val);
                                   events.add(profileEventBuilder);
                            }
                     }
              });
       }

       /**
        * Each call overwrites the "config" entry, so with configs from pools a and then b, only
        * b's survives.
        */
       private static void cacheConfigData(ProfileEvent.Builder profileBuilder, List<ProfileEvent> profileEventList,
                                           ProfileEvent profileEvent, String val, MapVal configMap) {
              profileBuilder.putParameter("config", configMap).build();
              if (Objects.equals(val, "druid")) {
                     profileEventList.add(profileEvent);
              }
       }

       /**
        * Copies class, method, start, duration and stack traces, plus only the pool-type attribute
        * given by key and val. Of the parameters only "connect" is carried over, along with any
        * JDBC connections; all other attributes and parameters are left out.
        */
       private static ProfileEvent.Builder buildEvent(ProfileEvent profileEvent, String key, String val) {
              ProfileEvent.Builder profileEventBuilder = ProfileEvent.newBuilder();
              profileEventBuilder.addAllStackTraces(profileEvent.getStackTracesList());
              profileEventBuilder.setClassName(profileEvent.getClassName())
                                 .setDuration(profileEvent.getDuration())
                                 .setMethodName(profileEvent.getMethodName())
                                 .setStart(profileEvent.getStart())
                                 .putAttributes(key, val);
              if (profileEvent.getParameterMap().get("connect") != null) {
                     profileEventBuilder.putParameter("connect", profileEvent.getParameterMap().get("connect"));
              }
              if (profileEvent.getJdbcConnectionList() != null && !profileEvent.getJdbcConnectionList().isEmpty()) {
                     profileEventBuilder.addAllJdbcConnection(profileEvent.getJdbcConnectionList());
              }
              return profileEventBuilder;
       }

       /**
        * Appends one event per input to profileEventList, keeping class, method, stack traces,
        * duration and start. The only attribute kept is "sql", rewritten by Druid so that literals
        * become placeholders; for example, the 5 in "where id = 5" becomes "?". An event without
        * "sql" comes out with no attributes, and parameters are never copied. A parse failure from
        * Druid is not caught here, so it ends the loop with the earlier events already appended.
        */
       public static void processJdbcResponse(List<ProfileEvent> profileResponse, List<ProfileEvent> profileEventList) {
              profileResponse.forEach(profileEvent -> {
                     Map<String, String> map = new HashMap<>();
                     profileEvent.getAttributesMap().forEach((key, value) -> {
                            if ("sql".equals(key)) {
                                   map.put(key,
                                           ParameterizedOutputVisitorUtils.parameterize(profileEvent.getAttributesMap()
                                                                                                    .get("sql"), null));
                            }

                     });

                     ProfileEvent collectEvent = ProfileEvent.newBuilder()
                                                             .setClassName(profileEvent.getClassName())
                                                             .setMethodName(profileEvent.getMethodName())
                                                             .addAllStackTraces(profileEvent.getStackTracesList())
                                                             .setDuration(profileEvent.getDuration())
                                                             .setStart(profileEvent.getStart())
                                                             .putAllAttributes(map)
                                                             .build();
                     profileEventList.add(collectEvent);
              });
       }

       /**
        * Unlike the file and servlet builders, the threshold is fixed at 0 and the stack-trace
        * switch is left at the builder's default; buildHBaseSettings has the same shape.
        */
       public static ProfilingCassandraSetting buildCassandraSettings(ProfileRequest message, Jvm jvm) {
              return ProfilingCassandraSetting.builder()
                                              .gid(message.getEscapedPhysicalGuardianId())
                                              .vid(jvm.getLvmid().split("!")[0])
                                              .threshold(0)
                                              .build();
       }

       /**
        * Returns all attributes unchanged except "cql", which Druid parameterizes. If Druid throws
        * ParserException, CassandraTransEvent.replaceValue rewrites the text instead; other
        * exceptions are not caught here.
        */
       public static Map<String, String> getBuildCql(ProfileEvent profileEvent) {
              Map<String, String> map = new HashMap<>();
              profileEvent.getAttributesMap().forEach((key, value) -> {
                     if (Objects.equals(key, "cql")) {
                            try {
                                   value = ParameterizedOutputVisitorUtils.parameterize(profileEvent.getAttributesMap().get("cql"), null);
                            } catch (ParserException exception) {
                                   value = CassandraTransEvent.replaceValue(profileEvent.getAttributesMap().get(
                                       "cql"));
                            }
                     }
                     map.put(key, value);
              });
              return map;
       }

       public static ProfilingHbaseSetting buildHBaseSettings(ProfileRequest message, Jvm jvm) {
              return ProfilingHbaseSetting.builder()
                                          .gid(message.getEscapedPhysicalGuardianId())
                                          .vid(jvm.getLvmid().split("!")[0])
                                          .threshold(0)
                                          .build();
       }

       /**
        * Turns one snapshot into a JvmRuntimeState: a single heap point, the thread list as given,
        * and physical-memory and non-heap points, all stamped with the snapshot's start time.
        */
       public static JvmRuntimeState getJvmRuntimeState(ProfileResponse data) {
              RuntimeState state = data.getRuntimeState();
              List<JvmRuntimeState.HeapInformation> heaps = new ArrayList<>();
              List<JvmRuntimeState.GcInformation> gcs = new ArrayList<>();
              heaps.add(new JvmRuntimeState.HeapInformation(state.getStartTime(),
                                                            state.getUsed(),
                                                            state.getCommitted()));
              // GC activities collapse into at most one entry: the first supplies the id and start
              // time, and each later duration is added to it, so durations 3, 5 and 2 give one
              // entry of 10. The entry object is already in gcs, so the in-place setDuration
              // updates it there. An empty activity list leaves gcs empty.
              Optional<JvmRuntimeState.GcInformation> gcCollectOpt = Optional.empty();
              for (var gc : state.getGcActivitiesList()) {
                     if (gcCollectOpt.isEmpty()) {
                            gcCollectOpt = Optional.of(new JvmRuntimeState.GcInformation(gc.getGcId(),
                                                                                         gc.getStartTime(),
                                                                                         gc.getDuration()));
                            gcs.add(gcCollectOpt.get());
                     } else {
                            gcCollectOpt.get().setDuration(gcCollectOpt.get().getDuration() + gc.getDuration());
                     }
              }

              List<JvmRuntimeState.ThreadState> threads = state.getThreadsList().stream()
                                                               .map(aThread -> new JvmRuntimeState.ThreadState(
                                                                   aThread.getThreadId(),
                                                                   aThread.getThreadName(),
                                                                   aThread.getState()))
                                                               .collect(Collectors.toList());
              heaps.sort(Comparator.comparing(JvmRuntimeState.HeapInformation::getStartTime));
              return JvmRuntimeState.builder()
                                    .startTime(state.getStartTime())
                                    .totalCpuUsage(state.getTotalUsage())
                                    .totalCpuUsageOfProcess(state.getTotalUsageOfCurrentProcess())
                                    .classCount(state.getClassCount())
                                    .heaps(heaps)
                                    .threads(threads)
                                    .gcs(gcs)
                                    .physicalMemory(new JvmRuntimeState.PhysicalMemoryInformation(state.getStartTime(),
                                                                                                  state.getSystemFreePhysicalMemorySize(),
                                                                                                  state.getProcessPhysicalMemoryUsedSize()))
                                    .nonHeap(new JvmRuntimeState.NonHeapInformation(state.getStartTime(),
                                                                                    state.getNonHeapCommittedSize(),
                                                                                    state.getNonHeapUsedSize()))
                                    .build();
       }

       public static ProfilingServletSetting buildServletSettings(ProfileRequest message, Jvm jvm, int threshold) {
              return ProfilingServletSetting.builder()
                                            .gid(message.getEscapedPhysicalGuardianId())
                                            .vid(jvm.getLvmid().split("!")[0])
                                            .threshold(threshold)
                                            .isStackTraceSwitch(false)
                                            .build();
       }
}
