/*
 * Checks whether a file is an HPROF heap dump. It compares the leading int with
 * HprofParser.HEADER_CHECK, then matches a NUL-terminated version string against
 * HprofParser.VERSIONS. Any read failure gives false.
 */
package com.huawei.r2d2.be.hprof.util;

import com.huawei.r2d2.be.hprof.parse.HprofParser;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class HeapRecordingUtils {

    public static boolean isHeapDumpFile(String filePath) {
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(filePath))) {
            int headInfo = dataInputStream.readInt();
            if (headInfo == HprofParser.HEADER_CHECK) {
                return checkVersion(dataInputStream);
            }
            return false;
        } catch (IOException e) {
            // A missing file, a short file (readInt or readByte hitting end of stream) and the
            // over-long version error all end up here.
            return false;
        }
    }

    private static boolean checkVersion(DataInputStream din) throws IOException {
        String version = readVersion(din);
        for (int index = 0; index < HprofParser.VERSIONS.length; index++) {
            if (HprofParser.VERSIONS[index].equals(version)) {
                return true;
            }
        }
        return false;
    }

    private static String readVersion(DataInputStream in) throws IOException {
        StringBuilder versionSb = new StringBuilder();
        boolean done = false;
        // The NUL byte is appended before the loop stops, so the returned string ends with it, and
        // checkVersion compares that trailing NUL too.
        int count = -1;
        do {
            char ch = (char) in.readByte();
            versionSb.append(ch);
            if (ch == '\0') {
                done = true;
            } else {
                count++;
                // Because count starts at -1, the 32nd non-NUL byte makes count 31 and aborts the
                // read.
                if (count > 30) {
                    throw new IOException("文件版本号不存在！");
                }
            }
        } while (!done);
        return versionSb.toString();
    }

}
