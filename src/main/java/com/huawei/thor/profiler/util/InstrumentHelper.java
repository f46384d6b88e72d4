/*
 * Appends generated code lines of the form var + invoke + arguments + end to a StringBuilder, each
 * followed by the platform line separator. A line whose arguments contain the simple name Runtime
 * or ProcessBuilder is dropped. methodInvoke takes a single argument string, while
 * multiParamsMethodInvoke joins a list with commas.
 */
package com.huawei.thor.profiler.util;

import java.util.List;
import java.util.logging.Logger;

/**
 * invoke method instrumenting.
 */
public class InstrumentHelper {

    private static final Logger log = Logger.getLogger(InstrumentHelper.class.getName());

    static {
        LogUtil.resetLogger(log, InstrumentHelper.class);
    }

    /**
     * A rejected param leaves sb unchanged, and the full line is only logged.
     */
    public static void methodInvoke(StringBuilder sb, String var, String invoke, String param, String end) {
        if (isSafeCommand(param)) {
            sb.append(var).append(invoke).append(param).append(end).append(System.lineSeparator());
        } else {
            String msg = var + invoke + param + end;
            log.warning("unsafe command : " + msg);
        }
    }

    public static void multiParamsMethodInvoke(StringBuilder sb, String var, String invoke, String end, List<String> params) {
        // var and invoke are appended before the params are checked. A rejected param truncates sb
        // back to its length on entry, so nothing of this line remains.
        int start = sb.length();
        sb.append(var).append(invoke);
        for (int j = 0; j < params.size(); j++) {
            if (!isSafeCommand(params.get(j))) {
                sb.setLength(start);
                return;
            }
            // The last param gets no trailing comma, so params a and b give "a,b". An empty list
            // gives just var, invoke and end.
            if (j == params.size() - 1) {
                sb.append(params.get(j));
            } else {
                sb.append(params.get(j)).append(",");
            }
        }
        sb.append(end).append(System.lineSeparator());
    }

    private static boolean isSafeCommand(String command) {
        // This is a plain substring match, so any text that contains either class name, even
        // inside a longer identifier, is refused.
        String[] unSafeCommand = {Runtime.class.getSimpleName(), ProcessBuilder.class.getSimpleName()};
        for (String unsafe : unSafeCommand) {
            if (command.contains(unsafe)) {
                return false;
            }
        }
        return true;
    }

}
