/*
 * Appends serialized objects to a file so one ObjectInputStream can read across several writing
 * sessions: only the first writer, on an empty file, emits the stream header.
 */
package com.huawei.r2d2.be.jfr.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class MultiObjectOutputStream extends ObjectOutputStream {

    public MultiObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeStreamHeader() throws IOException {
        // A reset marker replaces the header, which a reader would reject mid-stream.
        super.reset();
    }

    public static ObjectOutputStream getInstance(File file) throws IOException {
        ObjectOutputStream oos;
        if (file.length() == 0) {
            oos = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(file, true)));
        } else {
            oos = new MultiObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(file, true)));
        }
        return oos;
    }
}
