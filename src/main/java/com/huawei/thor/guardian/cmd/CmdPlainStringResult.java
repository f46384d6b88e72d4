/*
 * Parser that returns the command output unchanged, null included.
 */
package com.huawei.thor.guardian.cmd;

import lombok.extern.slf4j.Slf4j;

/**
 * parse common cmd result.
 *
 */
@Slf4j
public class CmdPlainStringResult implements CmdResultParser<String> {
    @Override
    public String parse(String result) {
        return result;
    }
}
