/*
 * Takes the hex mask after affinity mask: and lists the positions of its set bits as cpu numbers.
 */
package com.huawei.thor.guardian.numa;

import com.huawei.thor.guardian.cmd.CmdResultParser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * parse the output of "taskset -p pid", e.g. "pid 1234's current affinity mask: f", into the cpus
 * the process may run on (here 0, 1, 2 and 3).
 */
public class CmdProcessAffinityParser implements CmdResultParser<List<Integer>> {
    private static final String MASK_KEY = "affinity mask:";

    @Override
    public List<Integer> parse(String result) {
        List<Integer> cpus = new ArrayList<>();
        if (result == null || !result.contains(MASK_KEY)) {
            return cpus;
        }
        // Commas are removed so that a grouped mask like ff,00000000 reads as one number, here
        // cpus 32 to 39.
        String mask = result.substring(result.indexOf(MASK_KEY) + MASK_KEY.length()).trim()
                .split("\\s+")[0].replace(",", "");
        // A missing or non-hex mask gives an empty list.
        if (!mask.matches("[0-9a-fA-F]+")) {
            return cpus;
        }
        BigInteger bits = new BigInteger(mask, 16);
        // bitLength bounds the loop, so a zero mask gives no cpus.
        for (int cpu = 0; cpu < bits.bitLength(); cpu++) {
            if (bits.testBit(cpu)) {
                cpus.add(cpu);
            }
        }
        return cpus;
    }
}
