package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.jfr.dto.RawThreadDump;
import com.huawei.thor.guardian.cmd.ClassHistogram;

/**
 * On-demand diagnostics for one JVM under a guardian: a raw thread dump and a class histogram.
 */
public interface ProfileManagementService {
    /**
     * Create a java dump.
     *
     * @param guardianId guardian id
     * @param jvmId jvm id
     * @return Raw threadDump
     */
    RawThreadDump cmdDump(String guardianId, String jvmId);

    /**
     * Create a java classHistogram.
     *
     * @param guardianId guardian id
     * @param jvmId jvm id
     * @return class histogram
     */
    ClassHistogram classHistogram(String guardianId, String jvmId);
}
