/*
 * Heap dump parameter whose command options are just the target file path, trimmed. file must be
 * set, or toCmdOptions throws a NullPointerException.
 */
package com.huawei.thor.guardian.cmd;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CmdParameter for heap dump.
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CmdHeapDumpParameter extends CmdParameter {
    private String file;

    @Override
    public CmdType getType() {
        return CmdType.HEAP_DUMP;
    }

    @Override
    public String toCmdOptions() {
        return file.trim();
    }
}
