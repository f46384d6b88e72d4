/*
 * Builds the guardian's startup configuration from command-line options plus an identifier read
 * from a file beside the installation. parse reads the host, port, name and token options through
 * getValue, then calls watchGuardianIdFile. That method finds the file under the parent of the
 * jar's directory, returns its first line and deletes the file, so the identifier is consumed and
 * a later start without a fresh file fails.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.GuardianWorker;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.profiler.ProfilerSocketInfo;
import com.huawei.thor.profiler.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * 参数解析
 */
@Slf4j
@Data
@Builder
public class ThorGuardianAppConfig {
    public static final String LOCAL_GUARDIAN_ID = "_LOCAL_GUARDIAN_";

    /**
     * 唯一标识
     */
    private String pid;

    /**
     * guardian名称
     */
    private String name;

    /**
     * 令牌
     */
    private String token;

    /**
     * server连接信息
     */
    private ProfilerSocketInfo profilerSocketInfo;

    /**
     * Options default to localhost, 9090 and an empty name and token. The identifier must be
     * non-empty or startup fails with GuardianException. Integer.parseInt throws
     * NumberFormatException when the -p value is not a decimal integer.
     */
    public static ThorGuardianAppConfig parse(String[] args) {
        final String host = getValue(args, "-h", "localhost");
        final String port = getValue(args, "-p", "9090");
        final String nodeName = getValue(args, "-n", "");
        final String tk = getValue(args, "-t", "");

        String gid = watchGuardianIdFile();
        if (gid.isEmpty()) {
            throw new GuardianException("Failed to obtain the guardianId.");
        }

        ProfilerSocketInfo socketInfo = ProfilerSocketInfo.builder().host(host).port(Integer.parseInt(port)).build();
        return ThorGuardianAppConfig.builder()
                .pid(gid)
                .token(tk)
                .name(nodeName)
                .profilerSocketInfo(socketInfo)
                .build();
    }

    /**
     * Returns the argument after the first occurrence of opt that has a following argument, and an
     * option given as the last argument counts as absent. Example: for {"-n","a","-p"}, opt -n
     * gives "a" and opt -p gives the default.
     */
    private static String getValue(String[] args, String opt, String defaultValue) {
        if (args == null) {
            return defaultValue;
        }

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(opt) && i < args.length - 1) {
                return args[i + 1];
            }
        }
        return defaultValue;
    }

    private static String watchGuardianIdFile() {
        // 使用FileUtils.findJarDir方法找到jar包所在的目录
        File jarDir = FileUtils.findJarDir(GuardianWorker.class)
                .orElseThrow(() -> new GuardianException("failed to locate current jar file path."));

        // The id file is expected at <parent of jar dir>/pki/guardian_id, so a jar in /opt/g/lib
        // is read from /opt/g/pki/guardian_id.
        File guardianHomeDir = jarDir.getParentFile();
        String homeDirCanonicalPath;

        try {
            homeDirCanonicalPath = new File(guardianHomeDir, "pki" + File.separator + "guardian_id").getCanonicalPath();
            log.info("homeDirCanonicalPath {}", homeDirCanonicalPath);
        } catch (IOException e) {
            throw new GuardianException("The gid file cannot be found." + e.getMessage());
        }

        // 定义文件路径
        File file = new File(homeDirCanonicalPath);

        // 判断文件是否存在
        if (!file.exists() || !file.isFile() || file.length() == 0) {
            throw new GuardianException("The gid file cannot be found.");
        }

        // 读取文件内容
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            if (line != null) {
                log.info("guardian id is {}", line);
                // 删除文件
                boolean isDeleted = file.delete();
                if (!isDeleted) {
                    log.error("Failed to delete the GuardianId file {}", homeDirCanonicalPath);
                } else {
                    log.info("GuardianId file {} deleted successfully", homeDirCanonicalPath);
                }
                return line;
            }
        } catch (IOException e) {
            log.error("Error reading or deleting the GuardianId file. Error: {}", e.getMessage());
            throw new GuardianException("The gid file cannot be found. " + e.getMessage());
        }

        return "";
    }
}
