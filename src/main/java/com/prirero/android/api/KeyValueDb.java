package com.prirero.android.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;

/**
 * Settings of one event kept on the device only (never replicated): serializable values under
 * string ids, one file each in the given directory.
 */
public class KeyValueDb {

    private final File directory;

    public KeyValueDb(File directory) {
        this.directory = directory;
    }

    /**
     * @throws KeyValueDbException if nothing is stored under the id or it is not of the type
     */
    public <T> T get(String id, Class<T> type) throws KeyValueDbException {
        File file = fileFor(id);
        if (!file.exists()) {
            throw new KeyValueDbException("No value for " + id, null);
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return type.cast(in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new KeyValueDbException("Unable to read " + id, e);
        }
    }

    public void put(String id, Object value) throws IOException {
        if (!(value instanceof Serializable)) {
            throw new IOException("Not serializable: " + id);
        }
        directory.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileFor(id)))) {
            out.writeObject(value);
        }
    }

    private File fileFor(String id) {
        try {
            return new File(directory, URLEncoder.encode(String.valueOf(id), "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class KeyValueDbException extends Exception {
        public KeyValueDbException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
