/*
 * A deserialization stream that resolves a class only when its name starts with one of a fixed set
 * of prefixes. Any other class makes the read fail with ClassNotFoundException before
 * super.resolveClass loads it. The static factories open a file through a BufferedInputStream and
 * return the stream, which the caller must close.
 */
package com.huawei.r2d2.be.hprof.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 处理反序列化的类.
 *
 */
public class SecureObjectInputStream extends ObjectInputStream {
    /**
     * Matched by plain string prefix. "[" admits array classes, whose names begin with that
     * character.
     */
    private static final String[] WHITE_CLASS_MATCH = {
        "com.huawei.r2d2.be",
        "java.util",
        "java.time",
        "java.lang",
        "["
    };

    public SecureObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Collects the matching prefixes. Only an empty result matters, so a single match lets the
        // class through.
        List<String> collect = Arrays.stream(WHITE_CLASS_MATCH)
                .filter(item -> desc.getName().startsWith(item))
                .collect(Collectors.toList());
        if (collect.isEmpty()) {
            throw new ClassNotFoundException(desc.getName() + " Class is not in the withe list");
        }
        return super.resolveClass(desc);
    }

    /**
     * The file stream is owned by the returned object and is closed when that object is closed.
     */
    public static SecureObjectInputStream getInstance(File file) throws IOException{
        return new SecureObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
    }

    public static SecureObjectInputStream getInstance(String filePath) throws IOException{
        return new SecureObjectInputStream(new BufferedInputStream(new FileInputStream(filePath)));
    }
}
