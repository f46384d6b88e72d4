/*
 * Tracks one method-tracing session per JVM and pushes its progress to one user through
 * SimpMessagingTemplate user destinations. The constructor sends a first report marking every
 * requested method NOT_FIND and registers the handler in a static map by JVM id, where the static
 * clear later finds it. Instrumentation reports update one cumulative MethodTracingInstrumentInfo
 * that is resent whole after each change. Name-index batches are forwarded as id-to-name maps.
 * Collected call records are buffered by invoke id until a tree is complete, then passed to a
 * per-entry-method MethodTracingTreeHandler. Each input stream has its own lock, so different
 * streams can be handled at the same time.
 */
package com.huawei.r2d2.be.profiling.hotspot;

import com.google.common.collect.Sets;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingDetail;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingInstrumentInfo;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingInstrumentMethodDetail;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingInstrumentStatus;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingParams;
import com.huawei.thor.profiler.message.MethodTracingCollectInfo;
import com.huawei.thor.profiler.message.MethodTracingInstrumentDetail;
import com.huawei.thor.profiler.message.MethodTracingNameIndexData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;

@Slf4j
public class MethodTracingHandler {
    /**
     * Shared by all sessions. A new handler for a jvmId already present replaces the earlier
     * entry, so the static clear reaches only the latest handler for that id.
     */
    private static Map<String, MethodTracingHandler> handlerMap = new ConcurrentHashMap<>();

    private String nameMapTopic;

    private String instrumentInfoTopic;

    private String principalName;

    private MethodTracingParams params;

    private SimpMessagingTemplate messagingTemplate;

    private MethodTracingInstrumentInfo methodInstrumentInfo = new MethodTracingInstrumentInfo();

    /**
     * Requested method names per class that are still waiting for a report. Filled by the
     * constructor and shrunk as classes arrive; after construction it is touched only under
     * methodInstrumentLock.
     */
    private Map<String, Set<String>> methodTracingDetailMap;

    /**
     * Set the first time the pending map is found empty, so later reports skip the pruning pass.
     */
    private volatile boolean isMethodInstrumentInfoCompleted = false;

    /**
     * One tree handler per entry method, keyed by classNameIndex#methodNameIndex of the head
     * record and reused for each later completed tree of that method.
     */
    private Map<String, MethodTracingTreeHandler> entryMethodHandlerMap = new ConcurrentHashMap<>();

    private Map<Integer, List<MethodTracingCollectInfo>> invokeId2TreeInfos = new ConcurrentHashMap<>();

    private Map<Integer, MethodTracingCollectInfo> invokedId2Head = new ConcurrentHashMap<>();

    private final ReentrantLock treeHandlerLock = new ReentrantLock();

    private final ReentrantLock methodInstrumentLock = new ReentrantLock();

    private final ReentrantLock nameIndexLock = new ReentrantLock();

    /**
     * 构造方法
     *
     * @param params            起始参数
     * @param messagingTemplate 消息发送模板
     * @param principalName     订阅topic用户id
     */
    public MethodTracingHandler(final MethodTracingParams params, final SimpMessagingTemplate messagingTemplate,
                                final String principalName) {
        this.params = params;
        this.messagingTemplate = messagingTemplate;
        this.principalName = principalName;
        String jvmId = params.getJvmId();
        this.nameMapTopic = "/queue/profile/jvms/" + jvmId + "/method-tracing/nameMap";
        this.instrumentInfoTopic = "/queue/profile/jvms/" + jvmId + "/method-tracing/methodInstrumentInfo";
        buildAndSendDefaultInstrumentInfo(params.getDetails());
        handlerMap.put(jvmId, this);
    }

    public void handleNameIndexData(final List<MethodTracingNameIndexData> nameIndexData) {
        // An empty batch sends nothing. Otherwise the batch becomes an id-to-name map, where a
        // repeated id keeps the last name seen.
        if (nameIndexData.isEmpty()) {
            return;
        }
        nameIndexLock.lock();
        try {
            final Map<Integer, String> nameMap = new HashMap<>(nameIndexData.size());
            nameIndexData.forEach(indexData -> nameMap.put(indexData.getId(), indexData.getName()));
            this.messagingTemplate.convertAndSendToUser(principalName, nameMapTopic, nameMap);
        } finally {
            nameIndexLock.unlock();
        }
    }

    /**
     * 处理方法插桩信息
     *
     * @param responseData 传送数据
     */
    public void handleMethodTracingInstrumentInfo(
            final com.huawei.thor.profiler.message.MethodTracingInstrumentInfo responseData) {
        methodInstrumentLock.lock();
        try {
            List<MethodTracingInstrumentDetail> details = responseData.getDetailsList();
            // Skips resending when the profiler reports no new classes and the same total count as
            // the stored one.
            if (details.isEmpty()
                    && responseData.getInstrumentMethodCount() == this.methodInstrumentInfo.getInstrumentMethodCount()) {
                return;
            }
            details.forEach(detail -> {
                String className = detail.getClassName();
                List<MethodTracingInstrumentMethodDetail> methodDetails = new ArrayList<>();
                detail.getMethodNamesList()
                        .forEach(methodName -> methodDetails.add(new MethodTracingInstrumentMethodDetail(methodName,
                                MethodTracingInstrumentStatus.INSTRUMENTED)));
                // Only the first report of a requested class adds NOT_EXIST entries, because the
                // class is then removed from the pending map. Example: request A with foo;bar and
                // report A with foo(I)V; this gives foo(I)V as INSTRUMENTED and bar as NOT_EXIST.
                if (methodTracingDetailMap.containsKey(className)) {
                    Set<String> methodNames = methodTracingDetailMap.get(className);
                    List<String> notExistNames = methodNames.stream().filter(
                            name -> !checkMethodInstrumented(name, detail.getMethodNamesList())).collect(
                            Collectors.toList());
                    notExistNames.forEach(methodName -> methodDetails.add(
                            new MethodTracingInstrumentMethodDetail(methodName, MethodTracingInstrumentStatus.NOT_EXIST)));
                    methodTracingDetailMap.remove(className);
                }
                methodInstrumentInfo.addInInstrumentDetail(
                        com.huawei.r2d2.be.server.dto.hotspot.MethodTracingInstrumentDetail.create(className,
                                methodDetails, MethodTracingInstrumentStatus.LOADED));
                // The entry-method count accumulates across reports, while the total count below
                // is replaced by the profiler's latest figure.
                methodInstrumentInfo.setInstrumentEntryMethodCount(
                        methodInstrumentInfo.getInstrumentEntryMethodCount() + detail.getMethodNamesCount());
            });
            methodInstrumentInfo.setInstrumentMethodCount(responseData.getInstrumentMethodCount());
            // Drops the NOT_FIND entries of classes reported so far, whose LOADED entries were
            // added above, before the whole cumulative info is sent again.
            buildNotFindClassInstrumentInfo();
            this.messagingTemplate.convertAndSendToUser(this.principalName, this.instrumentInfoTopic,
                    methodInstrumentInfo);
        } finally {
            methodInstrumentLock.unlock();
        }
    }

    /**
     * 处理profiler返回的方法树
     *
     * @param dtoList dto
     */
    public void handleMethodTracingCollectInfo(final List<MethodTracingCollectInfo> dtoList) {
        treeHandlerLock.lock();
        try {
            // peek runs for each element during the terminal groupingBy, so every head in this
            // batch is recorded before the forEach below checks for completion.
            Map<Integer, List<MethodTracingCollectInfo>> dataMap = dtoList.stream().peek(item -> {
                if (item.getIsHeadMethod()) {
                    invokedId2Head.put(item.getInvokeId(), item);
                }
            }).collect(Collectors.groupingBy(MethodTracingCollectInfo::getInvokeId));
            dataMap.forEach((key, value) -> {
                List<MethodTracingCollectInfo> infos = invokeId2TreeInfos.computeIfAbsent(key,
                        da -> new CopyOnWriteArrayList<>());
                infos.addAll(value);
                MethodTracingCollectInfo head = invokedId2Head.get(key);
                // A tree is complete once its head is known and the buffered records, head
                // included, reach the head's invoke count. Example: two records for invoke id 7
                // arrive without a head and wait; a later batch brings the head with count 3, the
                // list reaches 3, and the tree is dispatched and its buffers dropped.
                if (Objects.nonNull(head) && head.getInvokeCount() == infos.size()) {
                    invokedId2Head.remove(key);
                    invokeId2TreeInfos.remove(key);
                    String handlerKey = head.getClassNameIndex() + "#" + head.getMethodNameIndex();
                    MethodTracingTreeHandler handler = entryMethodHandlerMap.computeIfAbsent(handlerKey,
                            putKey -> new MethodTracingTreeHandler(head, this.principalName, messagingTemplate,
                                    this.params.getJvmId()));
                    handler.executeHandler(infos);
                }
            });
        } finally {
            treeHandlerLock.unlock();
        }
    }

    /**
     * Removes the session for jvmId and stops its tree handlers; an unknown id does nothing.
     */
    public static void clear(final String jvmId) {
        MethodTracingHandler remove = handlerMap.remove(jvmId);
        if (remove != null) {
            remove.clear();
        }
    }

    private boolean checkMethodInstrumented(final String methodName, final List<String> methodNamesList) {
        // Matches by prefix up to the opening parenthesis, so a requested name matches any
        // reported signature of that name: foo matches foo(I)V and foo()V but not fooBar()V.
        String tmpName = methodName + "(";
        for (String name :
                methodNamesList) {
            if(name.startsWith(tmpName)){
                return true;
            }
        }
        return false;
    }

    private void buildNotFindClassInstrumentInfo() {
        // Once no requested class is pending, the first call still prunes the last NOT_FIND
        // entries and sets the flag. Later calls return at once, since NOT_FIND entries are added
        // only at construction.
        if (methodTracingDetailMap.isEmpty()) {
            if (isMethodInstrumentInfoCompleted) {
                return;
            }
            isMethodInstrumentInfoCompleted = true;
        }

        methodInstrumentInfo.getDetails()
                .removeIf(detail -> detail.getStatus() == MethodTracingInstrumentStatus.NOT_FIND
                        && !methodTracingDetailMap.containsKey(detail.getClassName()));
    }

    private void buildAndSendDefaultInstrumentInfo(MethodTracingDetail[] details) {
        methodTracingDetailMap = new HashMap<>(details.length);
        for (MethodTracingDetail detail : details) {
            // Method names arrive as one semicolon-separated string, and the set drops duplicates.
            // Each name becomes a NOT_FIND entry under a NOT_FIND class entry.
            Set<String> methodNameSet = Sets.newHashSet(detail.getMethodNames().split(";"));
            methodTracingDetailMap.put(detail.getClassName(), methodNameSet);
            List<MethodTracingInstrumentMethodDetail> methodDetails = new ArrayList<>();
            methodNameSet.forEach(methodName -> methodDetails.add(
                    new MethodTracingInstrumentMethodDetail(methodName, MethodTracingInstrumentStatus.NOT_FIND)));
            methodInstrumentInfo.addInInstrumentDetail(
                    com.huawei.r2d2.be.server.dto.hotspot.MethodTracingInstrumentDetail.create(detail.getClassName(),
                            methodDetails, MethodTracingInstrumentStatus.NOT_FIND));
        }
        this.messagingTemplate.convertAndSendToUser(this.principalName, this.instrumentInfoTopic,
                methodInstrumentInfo);
    }

    private void clear() {
        // Holds the tree lock so that stopping the tree handlers cannot interleave with a
        // completed tree being dispatched.
        treeHandlerLock.lock();
        try {
            for (MethodTracingTreeHandler value :
                    entryMethodHandlerMap.values()) {
                value.stopTask();
            }
        } finally {
            treeHandlerLock.unlock();
        }
    }
}
