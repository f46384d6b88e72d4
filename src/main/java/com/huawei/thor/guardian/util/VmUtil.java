/*
 * Lists Java processes on the host together with a display name for each. listVmsByLinuxCmd starts
 * from the JVMs reported by the Attach API, then parses ps -ef and adds remaining lines that
 * mention java. For each line, buildJavaProcess splits the columns, filterProcessByCmd keeps the
 * arguments after the java executable, and getDisplayName with filterAndGetNameIndex drops
 * classpath options and cuts the name from the first non-option token up to any redirection.
 * Further helpers convert entries, search them by keyword and read single ps -o fields for one
 * pid.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.cmd.CmdExecutor;
import com.huawei.thor.guardian.cmd.CmdResponse;
import com.huawei.thor.guardian.entity.VmBasicInfo;
import com.huawei.thor.guardian.message.VmInfo;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class VmUtil {
    /**
     * Options that are dropped together with the value that follows them when a display name is
     * built.
     */
    private static String classpathArgStr = "-classpath";
    private static String cpArgStr = "-cp";

    private VmUtil() {
    }

    private static List<VmInfo> listVms() {
        // Each attachable JVM becomes an entry with its display name as name and its id as pid.
        List<VirtualMachineDescriptor> descriptors = VirtualMachine.list();
        return descriptors.stream().map(descriptor -> VmInfo.newBuilder()
                .setName(descriptor.displayName())
                .setPid(descriptor.id())
                .build())
                .collect(Collectors.toList());
    }

    public static List<VmInfo> listVmsByLinuxCmd() {
        List<VmInfo> result = listVms();
        // Pids already found through the Attach API are skipped while parsing ps output, so a
        // process is not listed twice.
        Set<String> existPId = result.stream().map(VmInfo::getPid).collect(Collectors.toSet());
        Optional<CmdResponse> cmdResponse = CmdExecutor.executeCommandNoUsedThreadPool(Arrays.asList("ps", "-ef"));
        // If ps gives no response or a non-zero exit, only the Attach API results are returned.
        if (cmdResponse.isPresent() && cmdResponse.get().getExit() == 0) {
            String cmdResult = cmdResponse.get().getResult();
            String[] resultLine = cmdResult.split("\\n");
            // 索引0为表头，所以从1开始
            for (int i = 1; i < resultLine.length; i++) {
                String processStr = resultLine[i];
                buildJavaProcess(result, existPId, processStr);
            }
        }
        return result;
    }

    private static void buildJavaProcess(List<VmInfo> result, Set<String> existPId, String processStr) {
        // This is a coarse test: a line containing java anywhere, even in a path or user name,
        // goes on to the finer check in filterProcessByCmd.
        int javaStrIndex = processStr.indexOf("java");
        if (javaStrIndex == -1) {
            return;
        }
        String[] split = processStr.split(" ");
        // Runs of spaces produce empty tokens, which are dropped so that index 0 is the user and
        // index 1 the pid of the ps -ef row.
        List<String> processInfoList = Arrays.stream(split).filter(info -> !info.isEmpty()).collect(Collectors.toList());
        String pid = processInfoList.get(1);
        if (existPId.contains(pid)) {
            return;
        }
        // When the guardian runs as an ordinary user, processes owned by other users are left out.
        if (PermissionUtil.IS_GUARDIAN_START_BY_ORDINARY_USER && !PermissionUtil.GUARDIAN_START_USER.equals(processInfoList.get(0))) {
            return;
        }
        processInfoList = filterProcessByCmd(processInfoList);
        if (processInfoList.isEmpty()) {
            return;
        }
        String displayName = getDisplayName(processInfoList);
        if (displayName.isEmpty()) {
            return;
        }
        result.add(VmInfo.newBuilder()
                .setName(displayName)
                .setPid(pid)
                .build());
    }

    private static String getDisplayName(List<String> processInfoList) {
        // The atomics serve as mutable holders shared with the stream lambdas in
        // filterAndGetNameIndex, which fill in the indexes.
        AtomicBoolean needFilter = new AtomicBoolean(false);
        AtomicInteger processStartIndex = new AtomicInteger(-1);
        AtomicInteger sysOutStartIndex = new AtomicInteger(-1);
        AtomicInteger iteratorIndex = new AtomicInteger(-1);
        List<String> processes = filterAndGetNameIndex(processInfoList, needFilter, processStartIndex, sysOutStartIndex, iteratorIndex);
        if (processStartIndex.get() == -1) {
            return "";
        }
        // Indexes refer to the filtered list, and the name ends before the first token containing
        // > or at the end of the list. Example: kept tokens [-Xmx1g, com.x.Main, arg1, >, out.log]
        // give start 1, redirect 3 and the name "com.x.Main arg1".
        List<String> displayNameList = processes.subList(processStartIndex.get(), sysOutStartIndex.get() == -1 ? processes.size() : sysOutStartIndex.get());
        StringBuilder displayName = new StringBuilder(displayNameList.get(0));
        for (int i = 1; i < displayNameList.size(); i++) {
            displayName.append(" ").append(displayNameList.get(i));
        }
        return displayName.toString();
    }

    private static List<String> filterProcessByCmd(List<String> processInfoList) {
        //跳过ps -ef输出的前7列，保留CMD部分
        List<String> processes = processInfoList.subList(7, processInfoList.size());
        int javaArrIndex = -1;
        for (int index = 0; index < processes.size(); index++) {
            String itemStr = processes.get(index);
            boolean shouldContainSign = itemStr.contains("=") || ((index > 0) && Objects.equals(processes.get(index - 1), "sudo")) || itemStr.startsWith("-");
            // For "sudo -u app /usr/bin/java -jar x.jar", the first token ending in java that is
            // not an option, not an assignment and not the word right after sudo is /usr/bin/java,
            // at index 3.
            if (itemStr.endsWith("java") && !shouldContainSign) {
                javaArrIndex = index;
                break;
            }
        }
        //以java结尾的项不一定是java命令；含=、以-开头或紧跟sudo的项不作为java命令。java命令后没有参数时不处理
        if (javaArrIndex == -1 || processes.size() == javaArrIndex + 1) {
            return Collections.emptyList();
        }
        return processes.subList(javaArrIndex + 1, processes.size());
    }

    private static List<String> filterAndGetNameIndex(
            List<String> processSource,
            AtomicBoolean needFilter,
            AtomicInteger processStartIndex,
            AtomicInteger sysOutStartIndex,
            AtomicInteger iteratorIndex) {
        // The filter and peek share state and rely on this sequential, in-order stream. A matched
        // option sets needFilter, so both it and the next token are dropped; "-cp a.jar Main"
        // keeps only Main.
        return processSource.stream().filter(info -> {
                    if (needFilter.get()) {
                        needFilter.set(false);
                        return false;
                    }
                    needFilter.set(Objects.equals(info, classpathArgStr) || Objects.equals(info, cpArgStr) || (info.startsWith("-") && info.endsWith(",")));
                    return !needFilter.get();
                }).peek(info -> {
                    // The counter advances only for tokens that passed the filter, so its values
                    // match positions in the returned list. The redirect check runs before the
                    // start check, so the start token itself is never taken as the redirect.
                    int currentIndex = iteratorIndex.addAndGet(1);
                    if (processStartIndex.get() > -1 && sysOutStartIndex.get() == -1 && info.contains(">")) {
                        sysOutStartIndex.set(currentIndex);
                    }
                    // The first kept token not starting with - or @ starts the name, such as a
                    // main class or x.jar after -jar.
                    if (processStartIndex.get() == -1 && !info.startsWith("-") && !info.startsWith("@")) {
                        processStartIndex.set(currentIndex);
                    }
                })
                .collect(Collectors.toList());
    }

    public static String findPidOfJvmByKeyword(List<VmBasicInfo> jvms, String keyword) {
        if (jvms == null) {
            return "";
        }
        // Returns the pid of the first entry whose name contains keyword, or an empty string for a
        // null list or no match.
        return jvms.stream().filter(vm -> vm.getName().contains(keyword)).findFirst().map(VmBasicInfo::getPid).orElse("");
    }

    public static List<VmBasicInfo> convert(List<VmInfo> jvms) {
        if (jvms == null) {
            return Collections.emptyList();
        }
        // Copies host, pid and name into one VmBasicInfo per entry, keeping the order.
        return jvms.stream().map(jvm -> VmBasicInfo.builder().host(jvm.getHost())
                .pid(jvm.getPid())
                .name(jvm.getName())
                .build()).collect(Collectors.toList());
    }

    public static Optional<String> getStartUserNameByPid(String pid) {
        // The user= form sets a custom header for the user column; getOutPut reads only the value
        // line below it.
        Optional<CmdResponse> cmdResponse = CmdExecutor.executeCommandNoUsedThreadPool(Arrays.asList("ps", "-o", "user=UserNameXXXXXXXXXX", "-p", pid));
        return getOutPut(cmdResponse);
    }

    public static Optional<String> getStartUserGroupByPid(String pid) {
        Optional<CmdResponse> cmdResponse = CmdExecutor.executeCommandNoUsedThreadPool(Arrays.asList("ps", "-o", "group", "-p", pid));
        return getOutPut(cmdResponse);
    }

    public static Optional<String> getContentByPsO(String pid, String content) {
        Optional<CmdResponse> cmdResponse = CmdExecutor.executeCommandNoUsedThreadPool(Arrays.asList("ps", "-o", content, "-p", pid));
        return getOutPut(cmdResponse);
    }

    private static Optional<String> getOutPut(Optional<CmdResponse> cmdResponse) {
        // Only output of exactly a header line plus one value line is accepted; any other line
        // count, a non-zero exit or no response gives empty. The value line's tokens are joined
        // with commas, so "  staff " gives staff and "a  b" gives a,b.
        if (cmdResponse.isPresent() && cmdResponse.get().getExit() == 0) {
            String result = cmdResponse.get().getResult();
            String[] resultLine = result.split("\\n");
            if (resultLine.length != 2) {
                return Optional.empty();
            }
            String[] resultLine2Arr = resultLine[1].split(" ");
            List<String> filterdData = Arrays.stream(resultLine2Arr).filter(ss -> ss != null && ss.length() > 0).collect(Collectors.toList());
            return Optional.of(String.join(",", filterdData));
        }
        return Optional.empty();
    }
}
