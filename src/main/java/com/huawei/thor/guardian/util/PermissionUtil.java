/*
 * Holds the guardian's user identity and a per-vm cache of command outputs. addCacheData stores
 * the output of each command type under a vm id. refreshCache keeps only the entries whose id is
 * the pid of a running vm, so entries under any other kind of key are dropped on the first
 * refresh.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.cmd.CmdType;
import com.huawei.thor.guardian.message.VmInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The user the guardian runs as, and the last command outputs of the vms it could reach.
 */
public final class PermissionUtil {
    /**
     * Name of the user that started the guardian.
     */
    public static final String GUARDIAN_START_USER = System.getProperty("user.name", "");

    /**
     * A guardian started by a user other than root only sees and attaches the processes of that user.
     */
    public static final boolean IS_GUARDIAN_START_BY_ORDINARY_USER = !"root".equals(GUARDIAN_START_USER);

    /**
     * The outer key is the vm id and the inner map holds one output per command type; both levels
     * are concurrent, so adds and refreshes can run on different threads.
     */
    private static final Map<String, Map<CmdType, String>> CMD_RESULT_CACHE = new ConcurrentHashMap<>();

    private PermissionUtil() {
    }

    /**
     * Keeps the output of a command that succeeded on the vm.
     */
    public static void addCacheData(String vmId, CmdType cmd, String result) {
        // Calls with a null part are dropped, since ConcurrentHashMap rejects null keys and
        // values.
        if (vmId == null || cmd == null || result == null) {
            return;
        }
        // A later output for the same vm and command replaces the earlier one.
        CMD_RESULT_CACHE.computeIfAbsent(vmId, key -> new ConcurrentHashMap<>()).put(cmd, result);
    }

    /**
     * Drops the cached outputs of vms that are no longer running.
     */
    public static void refreshCache(List<VmInfo> runningVms) {
        Set<String> pids = runningVms.stream().map(VmInfo::getPid).collect(Collectors.toSet());
        // retainAll on the key set removes entries from the map itself; an empty list clears the
        // whole cache.
        CMD_RESULT_CACHE.keySet().retainAll(pids);
    }
}
