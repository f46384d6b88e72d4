package com.huawei.r2d2.be.hprof.parse;

import java.io.IOException;

/**
 * DumpParser
 */
public interface DumpParser {
    /**
     * parse
     *
     * @throws IOException IOException
     */
    void parse() throws IOException;
}
