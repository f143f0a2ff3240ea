// Stand-in for Couchbase Lite 1.x (not served here): a replicator between a local Database and a
// remote CouchDB-style database over HTTP (see Puller and Pusher for the requests). One-shot runs
// go ACTIVE then STOPPED; continuous runs go ACTIVE, then IDLE when caught up and poll again,
// OFFLINE after an error, until stopped. Listeners are told of every status or progress change,
// on the replicator's thread.
package com.couchbase.lite.replicator;

import com.couchbase.lite.Database;
import com.couchbase.lite.support.HttpClientFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class Replication {

    public enum ReplicationStatus {
        REPLICATION_STOPPED, REPLICATION_OFFLINE, REPLICATION_IDLE, REPLICATION_ACTIVE
    }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final Replication source;

        public ChangeEvent(Replication source) {
            this.source = source;
        }

        public Replication getSource() {
            return source;
        }
    }

    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final MediaType JSON = MediaType.parse("application/json");
    /**
     * Continuous runs wait this fixed interval between passes, after errors too; Couchbase Lite
     * 1.x holds a changes feed open for pulls and retries failed requests with a growing delay.
     */
    private static final long CONTINUOUS_POLL_MILLIS = 2000;
    // Like the library's batching, the first pass starts a moment after start(), so the streams
    // started together are all under way before any of them ends.
    private static final long START_DELAY_MILLIS = 300;
    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();

    protected final Database db;
    protected final URL remote;
    protected final List<String> docIds;
    protected final boolean continuous;
    protected final int batchSize;
    private final HttpClientFactory clientFactory;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private Map<String, Object> headers = new HashMap<>();
    protected String filter;
    protected Map<String, Object> queryParams;

    private volatile ReplicationStatus status = ReplicationStatus.REPLICATION_STOPPED;
    private volatile boolean running;
    private volatile boolean started;
    private volatile Throwable lastError;
    private volatile int changesCount;
    private volatile int completedChangesCount;
    private Thread thread;

    protected Replication(Database db, URL remote, Map<String, Object> headers, List<String> docIds,
                          boolean continuous, int batchSize, HttpClientFactory clientFactory) {
        this.db = db;
        this.remote = remote;
        this.docIds = docIds;
        this.continuous = continuous;
        this.batchSize = batchSize > 0 ? batchSize : 100;
        this.clientFactory = clientFactory;
        if (headers != null) this.headers.putAll(headers);
    }

    /** One pass: replicates what is new; returns when caught up. */
    protected abstract void replicateOnce() throws Exception;

    public boolean isPull() {
        return this instanceof Puller;
    }

    public boolean isUsingBulkGet() {
        return false;
    }

    public synchronized void start() {
        if (running || db == null) return;
        running = true;
        started = true;
        lastError = null;
        thread = new Thread(this::run, "Replication " + remote);
        thread.setDaemon(true);
        setStatus(ReplicationStatus.REPLICATION_ACTIVE);
        thread.start();
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        if (thread != null) thread.interrupt();
        setStatus(ReplicationStatus.REPLICATION_STOPPED);
    }

    private void run() {
        try {
            Thread.sleep(START_DELAY_MILLIS);
        } catch (InterruptedException e) {
            return;
        }
        while (running) {
            try {
                setStatus(ReplicationStatus.REPLICATION_ACTIVE);
                replicateOnce();
                if (!continuous) break;
                setStatus(ReplicationStatus.REPLICATION_IDLE);
            } catch (Exception e) {
                if (!running) return;
                lastError = e;
                if (!continuous) break;
                setStatus(ReplicationStatus.REPLICATION_OFFLINE);
            }
            try {
                Thread.sleep(CONTINUOUS_POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
        synchronized (this) {
            if (!running) return;
            running = false;
        }
        setStatus(ReplicationStatus.REPLICATION_STOPPED);
    }

    private void setStatus(ReplicationStatus newStatus) {
        status = newStatus;
        notifyListeners();
    }

    protected void notifyListeners() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners) {
            listener.changed(event);
        }
    }

    protected void addChanges(int count) {
        changesCount += count;
        notifyListeners();
    }

    protected void completeChanges(int count) {
        completedChangesCount += count;
        notifyListeners();
    }

    protected boolean isActive() {
        return running;
    }

    /** Sends one request and returns the JSON reply; a non-2xx reply is an error. */
    protected Object send(String method, String path, Object body) throws IOException {
        String base = remote.toExternalForm();
        Request.Builder builder = new Request.Builder()
                .url(base.endsWith("/") ? base + path : base + "/" + path);
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            if (header.getValue() != null) builder.header(header.getKey(), header.getValue().toString());
        }
        if (body != null) {
            builder.method(method, RequestBody.create(JSON, MAPPER.writeValueAsBytes(body)));
        } else {
            builder.method(method, null);
        }
        OkHttpClient client = clientFactory != null ? clientFactory.getOkHttpClient() : DEFAULT_CLIENT;
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(method + " " + path + " failed: HTTP " + response.code());
            }
            return MAPPER.readValue(response.body().bytes(), Object.class);
        }
    }

    /**
     * Only the remote URL and the doc ids go into the hash, so changing the filter or its
     * parameters resumes from the old checkpoint; Couchbase Lite 1.x builds the checkpoint id from
     * the filter name and parameters as well.
     */
    protected String checkpointId() {
        return (isPull() ? "pull-" : "push-") + Integer.toHexString((remote + "|" + docIds).hashCode());
    }

    /** A server-side filter of the changes feed, and its parameters. */
    public void setFilter(String filter, Map<String, Object> queryParams) {
        this.filter = filter;
        this.queryParams = queryParams;
    }

    public String getFilter() {
        return filter;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public ReplicationStatus getStatus() {
        return status;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public int getChangesCount() {
        return changesCount;
    }

    public int getCompletedChangesCount() {
        return completedChangesCount;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
    }

    public URL getRemoteUrl() {
        return remote;
    }

    public List<String> getDocIds() {
        return docIds;
    }

    /** A listener added after a run ended is told the final state at once. */
    public void addChangeListener(ChangeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        if (started && !running) {
            listener.changed(new ChangeEvent(this));
        }
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }
}
