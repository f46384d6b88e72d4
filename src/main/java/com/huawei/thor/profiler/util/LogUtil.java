/*
 * Sends java.util.logging loggers to one shared rotating file handler kept in a log directory
 * beside the code's location. resetLogger stops parent-handler output, lazily creates the static
 * handler under a class lock, then attaches it at FINE level. If creation fails or there is no
 * code source, this class adds no handler.
 */
package com.huawei.thor.profiler.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogUtil {

    private static FileHandler fileHandler = null;

    public static void resetLogger(Logger logger, Class<?> clazz) {
        try {
            logger.setUseParentHandlers(false);
            // initFileHandler rechecks null inside the lock, so racing callers create one handler.
            if (fileHandler == null) {
                synchronized (LogUtil.class) {
                    initFileHandler(clazz);
                }
            }
        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        } finally {
            if (fileHandler != null) {
                logger.addHandler(fileHandler);
                logger.setLevel(Level.FINE);
            }
        }
    }

    private static void initFileHandler(Class<?> clazz) throws URISyntaxException, IOException {
        if (fileHandler == null) {
            ProtectionDomain protectionDomain = clazz.getProtectionDomain();
            CodeSource codeSource = protectionDomain.getCodeSource();
            if (codeSource == null) {
                return;
            }
            // With location /opt/agent/lib/a.jar, the text before the first "lib" is /opt/agent/,
            // giving /opt/agent//log/profile.log.
            URL location = codeSource.getLocation();
            // the log directory sits beside the "lib" directory the class was loaded from
            String path = new File(location.toURI()).getAbsolutePath().split("lib")[0] + File.separator + "log"
                    + File.separator + "profile.log";
            // Rotates over 10 files of up to 100 MiB each, appending to existing files.
            fileHandler = new FileHandler(path, 1024 * 1024 * 100, 10, true);
            SimpleFormatter formatter = new SimpleFormatter();
            fileHandler.setFormatter(formatter);
        }
    }
}
