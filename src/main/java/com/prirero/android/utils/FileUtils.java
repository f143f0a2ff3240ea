package com.prirero.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations that the java.io API lacks.
 */
public class FileUtils {

    /**
     * Moves the file, copying it when a rename is not possible (another file system).
     */
    public static void move(File source, File target) throws IOException {
        if (source.renameTo(target)) {
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        if (!source.delete()) {
            throw new IOException("Unable to delete moved file " + source);
        }
    }
}
