// Stand-in for Couchbase Lite 1.x (not served here): push replicator. Per pass, the documents
// edited locally since the checkpoint: POST {remote}/_revs_diff {id:[rev]} -> {id:{"missing":[rev]}},
// then POST {remote}/_bulk_docs {"docs":[..],"new_edits":false}.
package com.couchbase.lite.replicator;

import com.couchbase.lite.Database;
import com.couchbase.lite.support.HttpClientFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The filter set on the replication is never read by this pusher, whereas Couchbase Lite 1.x runs
 * the named local filter function on each revision it pushes.
 */
public class Pusher extends Replication {

    public Pusher(Database db, URL remote, Map<String, Object> headers, List<String> docIds,
                  boolean continuous, int batchSize, HttpClientFactory clientFactory) {
        super(db, remote, headers, docIds, continuous, batchSize, clientFactory);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void replicateOnce() throws Exception {
        Map<String, Object> checkpoint = db.getLocalDocument(checkpointId());
        long since = checkpoint != null ? ((Number) checkpoint.get("last_seq")).longValue() : 0;
        Map<String, Long> edits = db.getLocalEditsSince(since);
        if (docIds != null) edits.keySet().retainAll(docIds);
        long lastSeq = since;
        for (Long seq : edits.values()) lastSeq = Math.max(lastSeq, seq);
        if (!edits.isEmpty()) {
            Map<String, Object> diff = new LinkedHashMap<>();
            for (String id : edits.keySet()) {
                diff.put(id, Collections.singletonList(db.getRevisionId(id)));
            }
            addChanges(edits.size());
            Map<String, Object> reply = (Map<String, Object>) send("POST", "_revs_diff", diff);
            List<Map<String, Object>> docs = new ArrayList<>();
            for (String id : reply.keySet()) {
                Map<String, Object> revision = db.getRevision(id);
                if (revision != null) docs.add(revision);
            }
            if (!docs.isEmpty()) {
                Map<String, Object> body = new HashMap<>();
                body.put("docs", docs);
                body.put("new_edits", false);
                // Documents go out exactly as stored, so pulled attachments leave as stubs with no
                // bodies and attachments saved locally are not sent; Couchbase Lite 1.x sends the
                // attachment data with the revision, inline or as multipart.
                send("POST", "_bulk_docs", body);
            }
            completeChanges(edits.size());
        }
        Map<String, Object> newCheckpoint = new HashMap<>();
        newCheckpoint.put("last_seq", lastSeq);
        db.putLocalDocument(checkpointId(), newCheckpoint);
    }
}
