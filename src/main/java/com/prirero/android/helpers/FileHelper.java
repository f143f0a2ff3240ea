package com.prirero.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files that the app downloads, caches and hands to other screens or apps.
 */
public final class FileHelper {

    /** Size of the buffer used when copying streams to files. */
    public static int readBufferDefaultSize = 8 * 1024;

    private FileHelper() {
    }

    /**
     * Throws unless the file exists and holds data.
     */
    public static void validate(File file) throws IOException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("File not found: " + file);
        }
        if (file.length() == 0) {
            throw new IOException("File is empty: " + file);
        }
    }

    /**
     * Copies the stream into a file of the given name in the app's cache directory and closes the
     * stream. A file of the same name is replaced.
     */
    public static File createCacheDirFile(InputStream inputStream, String fileName, Context context) throws IOException {
        File file = new File(context.getCacheDir(), fileName);
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[readBufferDefaultSize];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }

    public static Uri getUriFromFile(File file) {
        return Uri.fromFile(file);
    }

    /**
     * Flags that let the receiving app read a URI from getUriFromFile.
     */
    public static int getReadPermissionFlags() {
        return Intent.FLAG_GRANT_READ_URI_PERMISSION;
    }
}
