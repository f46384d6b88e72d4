/*
 * Lombok data holder with a builder, grouping gid, sid and vid identifiers with a MonitorSetting.
 */
package com.huawei.thor.guardian.monitor;

import com.huawei.thor.guardian.message.MonitorSetting;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class VmMonitorParameter {

    private String gid;
    private String sid;
    private String vid;
    private MonitorSetting setting;
}
