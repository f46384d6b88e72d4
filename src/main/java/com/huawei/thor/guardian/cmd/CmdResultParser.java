package com.huawei.thor.guardian.cmd;

/**
 * parse the text output of a command.
 *
 * @param <T> type of the parsed result
 */
public interface CmdResultParser<T> {
    /**
     * parse command output.
     *
     * @param result command output
     * @return parsed result
     */
    T parse(String result);
}
