// Stand-in for Couchbase Lite 1.x (not served here): a small document store kept on disk, one JSON
// file per document ({"seq":n,"local_edit":bool,"doc":{_id,_rev,...}}) under docs/, attachments as
// files under attachments/<doc>/<name>, local (non-replicated) documents under local/. Revisions
// are "<generation>-<md5 of the body>"; a write with a stale _rev is refused (409). A document
// file that can no longer be read is a corruption: the document is left out, the checkpoints are
// dropped and the manager's handler is told once the database is open.
package com.couchbase.lite;

import com.couchbase.lite.spotme.DbCorruptionHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps only the current revision of each document, with no revision tree or conflicting branches,
 * unlike Couchbase Lite 1.x, which stores each document's revision history and keeps conflicting
 * revisions side by side.
 */
public class Database {

    /** Told of every change: the changed ids, and whether they came from a replicator. */
    public interface ChangeListener {
        void changed(List<String> docIds, boolean external);
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Manager manager;
    private final String name;
    private final File dir;
    private final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    private final Map<String, Long> seqs = new LinkedHashMap<>();
    private final Map<String, Boolean> localEdits = new LinkedHashMap<>();
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private long lastSequence;
    private boolean open = true;
    private boolean corrupted;

    @SuppressWarnings("unchecked")
    Database(Manager manager, String name, File dir) throws CouchbaseLiteException {
        this.manager = manager;
        this.name = name;
        this.dir = dir;
        new File(dir, "docs").mkdirs();
        new File(dir, "local").mkdirs();
        File[] files = new File(dir, "docs").listFiles();
        if (files == null) return;
        for (File file : files) {
            try {
                Map<String, Object> stored = MAPPER.readValue(file, Map.class);
                Map<String, Object> doc = (Map<String, Object>) stored.get("doc");
                String id = (String) doc.get("_id");
                long seq = ((Number) stored.get("seq")).longValue();
                docs.put(id, doc);
                seqs.put(id, seq);
                localEdits.put(id, Boolean.TRUE.equals(stored.get("local_edit")));
                lastSequence = Math.max(lastSequence, seq);
            } catch (Exception e) {
                // The document is lost; the checkpoints go too, so the next pull fetches it again.
                corrupted = true;
                deleteRecursively(new File(dir, "local"));
                new File(dir, "local").mkdirs();
            }
        }
    }

    boolean isCorrupted() {
        return corrupted;
    }

    /** Tells the manager's handler that documents of this database could not be read. */
    @SuppressWarnings("unchecked")
    void reportCorruption() {
        DbCorruptionHandler<Object> handler = (DbCorruptionHandler<Object>) manager.getDbCorruptionHandler();
        if (handler != null) {
            handler.onCorruption(sqliteHandle(dir.getPath()));
        }
    }

    /**
     * The handler expects the fork's SQLCipher handle: an unopened one that carries the path.
     */
    private static Object sqliteHandle(String path) {
        try {
            Class<?> cls = Class.forName("net.sqlcipher.database.SQLiteDatabase");
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Object handle = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, cls);
            Field pathField = cls.getDeclaredField("mPath");
            pathField.setAccessible(true);
            pathField.set(handle, path);
            return handle;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return dir.getPath();
    }

    public boolean isOpen() {
        return open;
    }

    public synchronized int getDocumentCount() {
        int count = 0;
        for (Map<String, Object> doc : docs.values()) {
            if (!Boolean.TRUE.equals(doc.get("_deleted"))) count++;
        }
        return count;
    }

    public synchronized long getLastSequenceNumber() {
        return lastSequence;
    }

    /** The current properties, or null when missing or deleted. */
    public synchronized Map<String, Object> getDocumentProperties(String id) {
        Map<String, Object> doc = docs.get(id);
        if (doc == null || Boolean.TRUE.equals(doc.get("_deleted"))) return null;
        return new LinkedHashMap<>(doc);
    }

    /** The current revision id, deleted or not, or null. */
    public synchronized String getRevisionId(String id) {
        Map<String, Object> doc = docs.get(id);
        return doc == null ? null : (String) doc.get("_rev");
    }

    /** All live documents, in insertion order. */
    public synchronized List<Map<String, Object>> getAllDocuments() {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> doc : docs.values()) {
            if (!Boolean.TRUE.equals(doc.get("_deleted"))) all.add(new LinkedHashMap<>(doc));
        }
        return all;
    }

    /** Saves a new revision of a document; returns its revision id. */
    public String putDocument(Map<String, Object> properties) throws CouchbaseLiteException {
        String id;
        synchronized (this) {
            checkOpen();
            Map<String, Object> doc = new LinkedHashMap<>(properties);
            id = (String) doc.get("_id");
            if (id == null || id.isEmpty()) {
                throw new CouchbaseLiteException("A document needs an _id", 400);
            }
            String currentRev = getRevisionId(id);
            Map<String, Object> current = docs.get(id);
            boolean currentDeleted = current != null && Boolean.TRUE.equals(current.get("_deleted"));
            Object givenRev = doc.get("_rev");
            if (currentRev != null && !currentDeleted && !currentRev.equals(givenRev)) {
                throw new CouchbaseLiteException("Document update conflict: " + id, 409);
            }
            doc.remove("_rev");
            doc.put("_rev", nextRevision(currentRev, doc));
            store(id, doc, true);
        }
        notifyListeners(id, false);
        return getRevisionId(id);
    }

    public void deleteDocument(String id) throws CouchbaseLiteException {
        synchronized (this) {
            checkOpen();
            Map<String, Object> current = docs.get(id);
            if (current == null || Boolean.TRUE.equals(current.get("_deleted"))) {
                throw new CouchbaseLiteException("Not found: " + id, 404);
            }
            Map<String, Object> tombstone = new LinkedHashMap<>();
            tombstone.put("_id", id);
            tombstone.put("_rev", nextRevision((String) current.get("_rev"), tombstone));
            tombstone.put("_deleted", true);
            store(id, tombstone, true);
        }
        notifyListeners(id, false);
    }

    /** Stores a revision as received from the remote side (pull); no conflict check. */
    public void forceInsert(Map<String, Object> revision) throws CouchbaseLiteException {
        String id = (String) revision.get("_id");
        synchronized (this) {
            checkOpen();
            if (Utils_equals(getRevisionId(id), revision.get("_rev"))) return;
            Map<String, Object> doc = new LinkedHashMap<>(revision);
            doc.remove("_revisions");
            store(id, doc, false);
        }
        notifyListeners(id, true);
    }

    private static boolean Utils_equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Documents edited locally after the given sequence, with the sequence of each (for push). */
    public synchronized Map<String, Long> getLocalEditsSince(long since) {
        Map<String, Long> edits = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : seqs.entrySet()) {
            if (entry.getValue() > since && Boolean.TRUE.equals(localEdits.get(entry.getKey()))) {
                edits.put(entry.getKey(), entry.getValue());
            }
        }
        return edits;
    }

    /** The stored revision including deletions (for push). */
    public synchronized Map<String, Object> getRevision(String id) {
        Map<String, Object> doc = docs.get(id);
        return doc == null ? null : new LinkedHashMap<>(doc);
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> getLocalDocument(String id) {
        File file = new File(new File(dir, "local"), encode(id) + ".json");
        try {
            return file.exists() ? MAPPER.readValue(file, Map.class) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void putLocalDocument(String id, Map<String, Object> properties) throws CouchbaseLiteException {
        try {
            MAPPER.writeValue(new File(new File(dir, "local"), encode(id) + ".json"), properties);
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }

    public synchronized void putAttachment(String docId, String attachmentName, byte[] content) throws CouchbaseLiteException {
        try {
            File file = attachmentFile(docId, attachmentName);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }

    /** The attachment's bytes, or null. */
    public synchronized byte[] getAttachment(String docId, String attachmentName) {
        File file = attachmentFile(docId, attachmentName);
        try {
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private File attachmentFile(String docId, String attachmentName) {
        return new File(new File(new File(dir, "attachments"), encode(docId)), encode(attachmentName));
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public synchronized void close() {
        open = false;
        manager.forget(this);
    }

    /** Deletes the database and its files. */
    public void delete() throws CouchbaseLiteException {
        close();
        deleteRecursively(dir);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    private void checkOpen() throws CouchbaseLiteException {
        if (!open) throw new CouchbaseLiteException("Database " + name + " is closed", 500);
    }

    private void store(String id, Map<String, Object> doc, boolean localEdit) throws CouchbaseLiteException {
        long seq = ++lastSequence;
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("seq", seq);
        stored.put("local_edit", localEdit);
        stored.put("doc", doc);
        try {
            MAPPER.writeValue(new File(new File(dir, "docs"), encode(id) + ".json"), stored);
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
        docs.put(id, doc);
        seqs.put(id, seq);
        localEdits.put(id, localEdit);
    }

    private void notifyListeners(String id, boolean external) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        for (ChangeListener listener : listeners) {
            listener.changed(ids, external);
        }
    }

    private static String nextRevision(String currentRev, Map<String, Object> body) throws CouchbaseLiteException {
        int generation = 0;
        if (currentRev != null) {
            generation = Integer.parseInt(currentRev.substring(0, currentRev.indexOf('-')));
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(MAPPER.writeValueAsBytes(body));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return (generation + 1) + "-" + hex;
        } catch (Exception e) {
            throw new CouchbaseLiteException(e);
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
