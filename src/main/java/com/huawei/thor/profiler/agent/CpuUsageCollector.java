/*
 * Computes host, container and target-process CPU usage percentages from the differences between
 * successive readings of /proc/stat, /proc/<pid>/stat and cgroup accounting files. Each
 * calculate() call reads the current counters and derives percentages against the values kept from
 * the previous call. It then rolls current into previous, so the first call compares against zero
 * baselines. The process share is scaled by a moving average of host ticks per millisecond. Inside
 * a container the core count comes from cgroup quota or cpuset files. Callers read the results
 * through the two getters after calculate().
 */
package com.huawei.thor.profiler.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Notes：CPU usage calculation tool
 */
public class CpuUsageCollector {
    /**
     * calculate() and getTotalPercentage() switch to container accounting only when the
     * constructor argument equals this string.
     */
    public static final String IS_RUNNING_IN_CONTAINER = "1";

    /**
     * cgroupV1 cpu cfs_quota_us 路径
     */
    private static final String CPU_QUOTA_PATH = "/sys/fs/cgroup/cpu/cpu.cfs_quota_us";

    /**
     * cgroupV1 cpu cfs_period_us 路径
     */
    private static final String CPU_PERIOD_PATH = "/sys/fs/cgroup/cpu/cpu.cfs_period_us";

    /**
     * cgroupV1 cpuset 路径
     */
    private static final String CPUSET_PATH = "/sys/fs/cgroup/cpuset/cpuset.cpus";

    /**
     * cgroupV2 cpu.max 路径
     */
    private static final String CPU_MAX_PATH = "/sys/fs/cgroup/cpu.max";

    /**
     * cgroup 版本号
     */
    private enum CgroupVersion {
        /**
         * V1
         */
        V1,

        /**
         * V2
         */
        V2,

        /**
         * 未知
         */
        UNKNOWN
    }

    private final Path cpuStatPath;

    private final Path processStatPath;

    private final Path cgroupV1CpuUsagePath;

    private final Path cgroupV2CpuUsagePath;

    /**
     * Host jiffy sums from /proc/stat kept from the previous call; the used sum covers the first
     * three columns and the total covers every column.
     */
    private long preTotalCpu;

    private long preUsedCpu;

    /**
     * Current host sums, compared with the pre values and then copied into them by change().
     */
    private long currentTotalCpu;

    private long currentUsedCpu;

    // 目标进程在内核态占用的时友CPU
    private long preSysCpuOfPid;

    // 目标进程在用户态下的时钟刻度数
    private long preUserCpuOfPid;

    // 目标进程在内核态占用的时友CPU
    private long currentSysCpuOfPid;

    // 目标进程在用户态下的时钟刻度数
    private long currentUserCpuOfPid;

    // CPU总的使用率，所有核
    private double totalPercentage;

    // 容器CPU总的使用率
    private double containerTotalPercentage;

    // 目标进程的CPU使用率
    private double processPercentage;

    // 上次记录时间
    private long lastTotalTimeInMills;

    // 当前记录时间
    private long currentTotalTimeInMills;

    // 当前时间(纳秒)
    private long currentContainerTotalTimeInNanos;

    // 上次记录时间(纳秒)
    private long lastContainerTotalTimeInNanos;

    // 当前记录进程信息的时间
    private long currentPidInfoInMills;

    //  上次记录进程信息的时间
    private long lastPidInfoInMills;

    // 时钟刻度频率
    private double ticksPerMills;

    // 计算次数
    private int calcCount;

    private String isRunningInContainer;

    // 当前容器中已用CPU
    private long currentUsedCpuOfContainer;

    // 上次容器中已用CPU
    private long preUsedCpuOfContainer;

    /**
     * pid names the /proc entry whose stat line supplies the process counters; paths are only
     * built here, and the files are read again on each calculate().
     */
    public CpuUsageCollector(String isRunningInContainer, String pid) {
        this.isRunningInContainer = isRunningInContainer;
        this.cpuStatPath = Paths.get("/proc/stat");
        this.processStatPath = Paths.get("/proc", pid, "/stat");
        this.cgroupV1CpuUsagePath = Paths.get("/sys/fs/cgroup/cpuacct/cpuacct.usage");
        this.cgroupV2CpuUsagePath = Paths.get("/sys/fs/cgroup/cpu.stat");
    }

    /**
     * 计算CPU使用百分比
     */
    public void calculate() {
        // Order matters: host reads and percentages come first because calculateTotalCpuUsageOfPid
        // needs the ticksPerMills set by calculateTotalCpuUsage, and change() runs only after
        // both, so a throw before it leaves the previous baseline in place for the next call.
        try {
            readCpuUsageOfPid();
            readCpuUsage();
            calculateTotalCpuUsage();
            calculateTotalCpuUsageOfPid();
            checkValid();
            change();
            // Container figures are computed after change() and use their own previous values,
            // which changeTime() rolls at the end of this block.
            if (IS_RUNNING_IN_CONTAINER.equals(isRunningInContainer)) {
                CgroupVersion cgroupVersion = getCgroupVersion();
                int coreNumber = getCoreNumber(cgroupVersion);
                if (cgroupVersion == CgroupVersion.V1) {
                    calculateCgroupV1CpuUsage(coreNumber);
                }
                if (cgroupVersion == CgroupVersion.V2) {
                    calculateCgroupV2CpuUsage(coreNumber);
                }
                // This throw happens after change() has already rolled the host values, so the
                // host percentages from this call stay stored.
                if (cgroupVersion == CgroupVersion.UNKNOWN) {
                    throw new IllegalStateException("unknown cgroup version");
                }
                // 检查数据有效性 & 修改容器CPU相关上一轮数值
                checkValidInContainer();
                changeTime();
            }
        } catch (IOException e) {
            // Only IOException is wrapped; NumberFormatException and ArithmeticException from the
            // helpers propagate unchanged.
            throw new IllegalStateException("an I/O error occurs while reading from the stat file", e);
        }
    }

    private void checkValidInContainer() {
        // Caps the process share at the container total, the same rule checkValid applies against
        // the host total.
        if (processPercentage > containerTotalPercentage) {
            processPercentage = containerTotalPercentage;
        }
    }

    private void changeTime() {
        lastContainerTotalTimeInNanos = currentContainerTotalTimeInNanos;
        preUsedCpuOfContainer = currentUsedCpuOfContainer;
    }

    private static String readFile(String path) throws IOException {
        // Reads the whole file with the platform default charset.
        return new String(java.nio.file.Files.readAllBytes(Paths.get(path)));
    }

    private void calculateCgroupV2CpuUsage(int coreNumber) {
        // 统一单位
        currentContainerTotalTimeInNanos = System.nanoTime();
        try {
            List<String> allLines = Files.readAllLines(cgroupV2CpuUsagePath);
            // first line: usage_usec 556039477
            String firstLine = allLines.get(0);
            currentUsedCpuOfContainer = Long.parseLong(firstLine.split("\\s")[1]);
            // cpu.stat reports microseconds, so the factor 1000 below brings usage to nanoseconds
            // to match System.nanoTime; example: 500000 µs used over 1e9 ns on 2 cores gives
            // 100*500000*1000/(1e9*2) = 25%.
            long timeDiff = currentContainerTotalTimeInNanos - lastContainerTotalTimeInNanos;
            if (timeDiff == 0L) {
                throw new IllegalStateException("time diff mustn't be equal to 0");
            }
            // usage cpu / user cpu / total cpu * 100% = cputime / seconds / 1 core * 100 %
            containerTotalPercentage = (double) (100L * (currentUsedCpuOfContainer - preUsedCpuOfContainer) * 1000L)
                    / (timeDiff * coreNumber);
        } catch (IOException e) {
            throw new IllegalStateException(
                    "an I/O error occurs while reading from the cgroupV2 stat file", e);
        }
    }

    private void calculateCgroupV1CpuUsage(int coreNumber) {
        // 统一单位(纳秒)
        currentContainerTotalTimeInNanos = System.currentTimeMillis() * 1000000L;
        try {
            List<String> allLines = Files.readAllLines(cgroupV1CpuUsagePath);
            // cgroup v1 only one line
            String firstLine = allLines.get(0);
            currentUsedCpuOfContainer = Long.parseLong(firstLine.trim());
            // cpuacct.usage is already in nanoseconds and wall time was scaled from milliseconds
            // above; example: 5e8 ns used over 1e9 ns on one core gives 100*5e8/1e9 = 50%.
            long timeDiff = currentContainerTotalTimeInNanos - lastContainerTotalTimeInNanos;
            if (timeDiff == 0L) {
                throw new IllegalStateException("time diff mustn't be equal to 0");
            }
            // usage cpu / user cpu / total cpu * 100% = cputime / seconds / 1 core * 100 %
            containerTotalPercentage = (double) (100L * (currentUsedCpuOfContainer - preUsedCpuOfContainer))
                    / (timeDiff * coreNumber);
        } catch (IOException e) {
            throw new IllegalStateException(
                    "an I/O error occurs while reading from the cgroupV2 stat file", e);
        }
    }

    /**
     * The quota and period come from cpu.max on cgroup v2, where "max" gives the JVM's processor
     * count, and from the CFS files on v1. A quota of -1 means no CFS limit, so the count comes
     * from cpuset. Otherwise integer division
     * rounds down: 150000/100000 gives 1, and 50000/100000 gives 0, raised to 1. A quotient beyond
     * int range throws ArithmeticException.
     */
    private int getCoreNumber(CgroupVersion cgroupVersion) {
        try {
            long quota;
            long period;
            if (cgroupVersion == CgroupVersion.V2) {
                // cgroupV2 cpu.max holds "<quota> <period>", where quota "max" means no limit
                String[] max = readFile(CPU_MAX_PATH).trim().split("\\s+");
                if ("max".equals(max[0])) {
                    return Runtime.getRuntime().availableProcessors();
                }
                quota = Long.parseLong(max[0]);
                period = Long.parseLong(max[1]);
            } else {
                quota = Long.parseLong(readFile(CPU_QUOTA_PATH).trim());
                period = Long.parseLong(readFile(CPU_PERIOD_PATH).trim());
            }
            int coreNum;
            if (quota == -1) {
                // docker cannot limit cpu, use cpuset
                coreNum = getCoreNumberFromCpuset();
            } else {
                // a quota below one period still counts as one core
                coreNum = Math.max(1, Math.toIntExact(quota / period));
            }
            return coreNum;
        } catch (IOException e) {
            throw new IllegalStateException(
                    "an I/O error occurs while reading from the cpu.cfs_quota_us or cpu.cfs_period_us file", e);
        }
    }

    private static int getCoreNumberFromCpuset() {
        String cpuset = null;
        try {
            cpuset = readFile(CPUSET_PATH).trim();
        } catch (IOException e) {
            throw new IllegalStateException("an I/O error occurs while reading from the cpuset.cpus file", e);
        }

        if (cpuset.isEmpty()) {
            // unlimited
            return Runtime.getRuntime().availableProcessors();
        }

        // xx-xx
        int count = 0;
        // cpuset.cpus is a comma-separated list of single ids and inclusive ranges; example:
        // "0-3,6" counts 4 + 1 = 5.
        String[] parts = cpuset.split(",");
        for (String part : parts) {
            if (part.contains("-")) {
                String[] range = part.split("-");
                // A malformed id throws NumberFormatException, which calculate() does not catch.
                int start = Integer.parseInt(range[0]);
                int end = Integer.parseInt(range[1]);
                count += end - start + 1;
            } else {
                count++;
            }
        }
        // Keeps the result at least one, like the other branches of getCoreNumber, so coreNumber
        // stays positive in the divisions.
        return count > 0 ? count : 1;
    }

    /**
     * Checks run in a fixed order and the first match wins: the cgroup v2 controllers file, then a
     * v1 cpu directory holding cpu.shares, then the first /proc/mounts line naming cgroup2 or a
     * cgroup mount with a cpu controller.
     */
    private CgroupVersion getCgroupVersion() {
        File cgroupV2File = new File("/sys/fs/cgroup/cgroup.controllers");
        if (cgroupV2File.exists()) {
            return CgroupVersion.V2;
        }
        File cgroupV1CpuDir = new File("/sys/fs/cgroup/cpu");
        if (cgroupV1CpuDir.exists() && (new File(cgroupV1CpuDir, "cpu.shares").exists())) {
            return CgroupVersion.V1;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("cgroup2")) {
                    return CgroupVersion.V2;
                } else if (line.contains("cgroup") && line.contains("cpu,")) {
                    return CgroupVersion.V1;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't read /proc/mounts: ", e);
        }
        return CgroupVersion.UNKNOWN;
    }

    /**
     * Caps the process share at the host total so the reported process figure never exceeds it.
     */
    private void checkValid() {
        if (processPercentage > totalPercentage) {
            processPercentage = totalPercentage;
        }
    }

    /**
     * Inside a container the container figure replaces the host figure, while getProcessPercentage
     * stays based on host ticks in both cases.
     */
    public double getTotalPercentage() {
        if (IS_RUNNING_IN_CONTAINER.equals(isRunningInContainer)) {
            return containerTotalPercentage;
        }
        return totalPercentage;
    }

    public double getProcessPercentage() {
        return processPercentage;
    }

    /**
     * 计算总的时钟刻度数
     */
    private void calculateTotalCpuUsage() {
        // Math.subtractExact throws ArithmeticException on overflow instead of wrapping.
        long totalTickOfUsed = Math.subtractExact(currentUsedCpu, preUsedCpu);
        long totalTick = Math.subtractExact(currentTotalCpu, preTotalCpu);
        if (totalTickOfUsed < 0 || totalTick <= 0) {
            throw new IllegalStateException("cpu tick mustn't be less than or equal to 0");
        }
        // Example: if used rose by 150 and total by 1000 jiffies since the last call, the host
        // share is 100*150/1000 = 15%.
        totalPercentage = (double) (100L * totalTickOfUsed) / totalTick;

        // 每毫秒中的时钟刻度数
        calcTicksPerMills(totalTick);
    }

    private void calcTicksPerMills(double totalTick) {
        long timeDiff = Math.subtractExact(currentTotalTimeInMills, lastTotalTimeInMills);
        if (timeDiff == 0L) {
            throw new IllegalStateException("time diff mustn't be equal to 0");
        }
        // Ticks per millisecond across all cores; example: 400 ticks over 1000 ms gives 0.4.
        double tmpTicksPerMills = totalTick / timeDiff;
        if (lastTotalTimeInMills == 0L) {
            // no previous reading yet, so this sample stays out of the moving average
            ticksPerMills = tmpTicksPerMills;
            return;
        }

        // 使用移动平均来计算
        ticksPerMills = (ticksPerMills * calcCount + tmpTicksPerMills) / (++calcCount);
        // calcCount holds how many samples the average covers; example: an average of 0.4 over 3
        // samples plus a new 0.8 gives (0.4*3+0.8)/4 = 0.5. Once it passes 100 it resets to 0, so
        // the next sample replaces the average outright and the weighting restarts.
        if (calcCount > 100) {
            calcCount = 0;
        }
    }

    private void calculateTotalCpuUsageOfPid() {
        long systemUsed = currentSysCpuOfPid - preSysCpuOfPid;
        long userUsed = currentUserCpuOfPid - preUserCpuOfPid;
        long totalTicksOfPid = Math.addExact(systemUsed, userUsed);
        long timeDiff = currentPidInfoInMills - lastPidInfoInMills;
        // Converts the interval since the last process reading into host ticks with the averaged
        // rate, so the share is relative to all cores; example: 20 process ticks over 1000 ms at
        // 0.4 ticks/ms gives 100*20/400 = 5%.
        double ticks = ticksPerMills * timeDiff;
        if (systemUsed < 0 || userUsed < 0 || ticks <= 0) {
            throw new IllegalStateException("cpu tick of current process mustn't be less than 0");
        }
        processPercentage = 100L * totalTicksOfPid / ticks;
    }

    private void readCpuUsage() throws IOException {
        currentTotalTimeInMills = System.currentTimeMillis();
        List<String> allLines = Files.readAllLines(cpuStatPath);
        String firstLine = allLines.get(0);
        String[] times = firstLine.split("\\s+");
        long tmpTotal = 0;
        long tmpUsed = 0;
        // The first line is the aggregate cpu row; column 0 is its label, so summing starts at 1,
        // columns 1 to 3 count as used and every column counts toward the total.
        for (int i = 1; i < times.length; i++) {
            long time = Long.parseLong(times[i]);
            tmpTotal += time;
            if (i <= 3) {
                tmpUsed += time;
            }
        }
        currentTotalCpu = tmpTotal;
        currentUsedCpu = tmpUsed;
    }

    /**
     * Rolls current host and process readings into the previous fields; container values are
     * rolled separately by changeTime().
     */
    private void change() {
        preUserCpuOfPid = currentUserCpuOfPid;
        preSysCpuOfPid = currentSysCpuOfPid;
        preTotalCpu = currentTotalCpu;
        preUsedCpu = currentUsedCpu;
        lastTotalTimeInMills = currentTotalTimeInMills;
        lastPidInfoInMills = currentPidInfoInMills;
    }

    private void readCpuUsageOfPid() throws IOException {
        // 单位（毫秒）
        currentPidInfoInMills = System.currentTimeMillis();

        List<String> allLines = Files.readAllLines(processStatPath);

        // 只有一行数据，index 该行空格分割后为数组
        // 14 表示 utime（进程在用户态下的时钟刻度数）
        // 13 表示 stime（进程在内核态下的时钟刻度数）
        String firstLine = allLines.get(0);
        String[] times = firstLine.split("\\s");

        // Both counters are summed in calculateTotalCpuUsageOfPid, so only their total affects the
        // percentage.
        currentSysCpuOfPid = Long.parseLong(times[13]);
        currentUserCpuOfPid = Long.parseLong(times[14]);
    }
}
