// Stand-in for Couchbase Lite 1.x (not served here): pull replicator. Per pass:
// GET {remote}/_changes?style=all_docs&since=S[&filter=F&<query_params>] (doc ids: POST {remote}/_changes?filter=_doc_ids
// &style=all_docs&since=S with {"doc_ids":[..]}) -> {"results":[{"seq","id","changes":[{"rev"}],
// "deleted"}],"last_seq"}; then the changed docs in batches, either POST {remote}/_bulk_get
// ?revs=true&attachments=true {"docs":[{"id","rev"}]} -> {"results":[{"id","docs":[{"ok":{doc}}]}]}
// or POST {remote}/_all_docs?include_docs=true&attachments=true {"keys":[..]} -> {"rows":[{"id",
// "value":{"rev","deleted"},"doc"}]}. Inline attachments ("_attachments":{name:{"data":base64}})
// are stored as files. The last seq is kept as a local checkpoint.
package com.couchbase.lite.replicator;

import com.couchbase.lite.Database;
import com.couchbase.lite.support.HttpClientFactory;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A continuous pull here re-reads the changes feed once per polling pass, whereas Couchbase Lite
 * 1.x keeps a longpoll changes feed open to the remote.
 */
public class Puller extends Replication {

    private final boolean bulkGet;
    private final boolean ignoreRemoved;

    public Puller(Database db, URL remote, Map<String, Object> headers, List<String> docIds,
                  boolean continuous, boolean bulkGet, boolean ignoreRemoved, int batchSize,
                  HttpClientFactory clientFactory, ScheduledExecutorService workExecutor) {
        super(db, remote, headers, docIds, continuous, batchSize, clientFactory);
        this.bulkGet = bulkGet;
        this.ignoreRemoved = ignoreRemoved;
    }

    @Override
    public boolean isUsingBulkGet() {
        return bulkGet;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void replicateOnce() throws Exception {
        // The checkpoint is read only from the local store; Couchbase Lite 1.x also keeps it as a
        // _local document on the remote database and checks that the two agree before resuming.
        Map<String, Object> checkpoint = db.getLocalDocument(checkpointId());
        Object since = checkpoint != null ? checkpoint.get("last_seq") : 0;
        String query = "style=all_docs&since=" + URLEncoder.encode(String.valueOf(since), "UTF-8");
        if (docIds == null && filter != null) {
            query += "&filter=" + URLEncoder.encode(filter, "UTF-8");
            if (queryParams != null) {
                for (Map.Entry<String, Object> param : queryParams.entrySet()) {
                    query += "&" + URLEncoder.encode(param.getKey(), "UTF-8") + "="
                            + URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8");
                }
            }
        }
        Map<String, Object> changes;
        if (docIds != null) {
            changes = (Map<String, Object>) send("POST", "_changes?filter=_doc_ids&" + query,
                    Collections.singletonMap("doc_ids", docIds));
        } else {
            changes = (Map<String, Object>) send("GET", "_changes?" + query, null);
        }
        List<Map<String, Object>> missing = new ArrayList<>();
        for (Map<String, Object> change : (List<Map<String, Object>>) changes.get("results")) {
            List<Map<String, Object>> revs = (List<Map<String, Object>>) change.get("changes");
            String rev = revs == null || revs.isEmpty() ? null : (String) revs.get(0).get("rev");
            String id = (String) change.get("id");
            if (rev != null && !rev.equals(db.getRevisionId(id))) {
                Map<String, Object> wanted = new LinkedHashMap<>();
                wanted.put("id", id);
                wanted.put("rev", rev);
                wanted.put("deleted", Boolean.TRUE.equals(change.get("deleted")));
                missing.add(wanted);
            }
        }
        if (!missing.isEmpty()) addChanges(missing.size());
        for (int from = 0; from < missing.size() && isActive(); from += batchSize) {
            List<Map<String, Object>> batch = missing.subList(from, Math.min(missing.size(), from + batchSize));
            for (Map<String, Object> doc : fetch(batch)) {
                save(doc);
            }
            completeChanges(batch.size());
        }
        if (!isActive()) return;
        Map<String, Object> newCheckpoint = new HashMap<>();
        newCheckpoint.put("last_seq", changes.get("last_seq"));
        db.putLocalDocument(checkpointId(), newCheckpoint);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> fetch(List<Map<String, Object>> batch) throws Exception {
        List<Map<String, Object>> docs = new ArrayList<>();
        if (bulkGet) {
            List<Map<String, Object>> wanted = new ArrayList<>();
            for (Map<String, Object> item : batch) {
                Map<String, Object> ask = new LinkedHashMap<>();
                ask.put("id", item.get("id"));
                ask.put("rev", item.get("rev"));
                wanted.add(ask);
            }
            Map<String, Object> reply = (Map<String, Object>) send("POST", "_bulk_get?revs=true&attachments=true",
                    Collections.singletonMap("docs", wanted));
            for (Map<String, Object> result : (List<Map<String, Object>>) reply.get("results")) {
                for (Map<String, Object> entry : (List<Map<String, Object>>) result.get("docs")) {
                    Map<String, Object> ok = (Map<String, Object>) entry.get("ok");
                    if (ok != null) docs.add(ok);
                }
            }
        } else {
            List<Object> keys = new ArrayList<>();
            for (Map<String, Object> item : batch) keys.add(item.get("id"));
            Map<String, Object> reply = (Map<String, Object>) send("POST", "_all_docs?include_docs=true&attachments=true",
                    Collections.singletonMap("keys", keys));
            for (Map<String, Object> row : (List<Map<String, Object>>) reply.get("rows")) {
                Map<String, Object> doc = (Map<String, Object>) row.get("doc");
                Map<String, Object> value = (Map<String, Object>) row.get("value");
                if (doc != null) {
                    docs.add(doc);
                } else if (value != null && Boolean.TRUE.equals(value.get("deleted"))) {
                    Map<String, Object> tombstone = new LinkedHashMap<>();
                    tombstone.put("_id", row.get("id"));
                    tombstone.put("_rev", value.get("rev"));
                    tombstone.put("_deleted", true);
                    docs.add(tombstone);
                }
            }
        }
        return docs;
    }

    @SuppressWarnings("unchecked")
    private void save(Map<String, Object> doc) throws Exception {
        if (Boolean.TRUE.equals(doc.get("_deleted")) && ignoreRemoved) return;
        Map<String, Object> attachments = (Map<String, Object>) doc.get("_attachments");
        if (attachments != null) {
            Map<String, Object> stubs = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : attachments.entrySet()) {
                Map<String, Object> attachment = new LinkedHashMap<>((Map<String, Object>) entry.getValue());
                Object data = attachment.remove("data");
                if (data instanceof String) {
                    db.putAttachment((String) doc.get("_id"), entry.getKey(), Base64.getDecoder().decode((String) data));
                }
                attachment.put("stub", true);
                stubs.put(entry.getKey(), attachment);
            }
            doc.put("_attachments", stubs);
        }
        db.forceInsert(doc);
    }
}
