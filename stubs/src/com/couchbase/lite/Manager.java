// Stand-in for Couchbase Lite 1.x (not served here): opens the small on-disk document stores
// (one directory "<name>.cblite2" each under the manager's directory) and builds replicators from
// a replication map: source/target (a URL string or {"url":..,"headers":{..}} for the remote side,
// the local database name for the other), continuous, filter, query_params, doc_ids, bulk_get, ignore_removed,
// batch_size.
package com.couchbase.lite;

import com.couchbase.lite.replicator.Puller;
import com.couchbase.lite.replicator.Pusher;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.spotme.DbCorruptionHandler;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built from a plain directory, with no Android context or ManagerOptions, unlike the Couchbase
 * Lite 1.x Manager, which is constructed from a context and options.
 */
public class Manager {
    public static final String VERSION = "1.4.4-standin";

    private static boolean warnLogs;

    private final File directory;
    private final Map<String, Database> databases = new HashMap<>();
    private DbCorruptionHandler<?> corruptionHandler;

    public Manager(File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    public static void enableAllWarnLogs() {
        warnLogs = true;
    }

    public static void disableAllLogs() {
        warnLogs = false;
    }

    public File getDirectory() {
        return directory;
    }

    public void setDbCorruptionHandler(DbCorruptionHandler<?> handler) {
        this.corruptionHandler = handler;
    }

    DbCorruptionHandler<?> getDbCorruptionHandler() {
        return corruptionHandler;
    }

    /**
     * Any name is accepted and becomes a directory name; Couchbase Lite 1.x checks the database
     * name and throws for names that are not valid.
     */
    public synchronized Database getDatabase(String name) throws CouchbaseLiteException {
        Database db = databases.get(name);
        if (db == null || !db.isOpen()) {
            db = new Database(this, name, new File(directory, name + ".cblite2"));
            databases.put(name, db);
            if (db.isCorrupted()) {
                db.reportCorruption();
            }
        }
        return db;
    }

    public synchronized Database getExistingDatabase(String name) throws CouchbaseLiteException {
        if (!new File(directory, name + ".cblite2").isDirectory()) {
            return null;
        }
        return getDatabase(name);
    }

    synchronized void forget(Database db) {
        databases.remove(db.getName());
    }

    @SuppressWarnings("unchecked")
    public Replication getReplicator(Map<String, Object> properties) throws CouchbaseLiteException {
        Object source = properties.get("source");
        Object target = properties.get("target");
        boolean pull = isRemote(source);
        Object remote = pull ? source : target;
        Object local = pull ? target : source;
        if (!isRemote(remote) || !(local instanceof String)) {
            throw new CouchbaseLiteException("Replication needs one local and one remote database", 400);
        }
        URL url;
        Map<String, Object> headers = null;
        try {
            if (remote instanceof Map) {
                url = new URL((String) ((Map<String, Object>) remote).get("url"));
                headers = (Map<String, Object>) ((Map<String, Object>) remote).get("headers");
            } else {
                url = new URL((String) remote);
            }
        } catch (MalformedURLException e) {
            throw new CouchbaseLiteException(e);
        }
        Database db = getDatabase((String) local);
        boolean continuous = Boolean.TRUE.equals(properties.get("continuous"));
        Object ids = properties.get("doc_ids");
        List<String> docIds = ids instanceof Collection ? new java.util.ArrayList<>((Collection<String>) ids) : null;
        boolean bulkGet = Boolean.TRUE.equals(properties.get("bulk_get"));
        boolean ignoreRemoved = Boolean.TRUE.equals(properties.get("ignore_removed"));
        Object batch = properties.get("batch_size");
        int batchSize = batch instanceof Number ? ((Number) batch).intValue() : 0;
        Replication replication = pull
                ? new Puller(db, url, headers, docIds, continuous, bulkGet, ignoreRemoved, batchSize, null, null)
                : new Pusher(db, url, headers, docIds, continuous, batchSize, null);
        Object queryParams = properties.get("query_params");
        replication.setFilter((String) properties.get("filter"),
                queryParams instanceof Map ? (Map<String, Object>) queryParams : null);
        return replication;
    }

    @SuppressWarnings("rawtypes")
    private static boolean isRemote(Object side) {
        if (side instanceof Map) {
            side = ((Map) side).get("url");
        }
        return side instanceof String && (((String) side).startsWith("http://") || ((String) side).startsWith("https://"));
    }

    static boolean isWarnLogs() {
        return warnLogs;
    }
}
