// Stand-in for the event back end (directory service, node, node database), which can't be had
// here: one OkHttp MockWebServer whose dispatcher computes every reply from the sample event data
// under stubs/backend/sample and from the request. Formats and paths: README, "Back-end stand-in".
package com.prirero.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class BackEndStandIn extends Dispatcher {

    /** Directory service base path. */
    public static final String DS = "/ds";
    /** Node base path; the node database is {node}/dbnode. */
    public static final String NODE = "/node";
    private static final String DB = "dbnode";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final MockWebServer server = new MockWebServer();
    private final File sampleDir;
    private final ObjectNode event;
    private final long startMillis = System.currentTimeMillis();
    /** The node database: document id to its latest revision, in change order. */
    private final Map<String, ObjectNode> docs = new ConcurrentHashMap<>();
    private final Map<String, Long> docSeqs = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> localDocs = new ConcurrentHashMap<>();
    /** Server auth key of each activation to its person id. */
    private final Map<String, String> activations = new ConcurrentHashMap<>();
    private long updateSeq;
    /** Sign-in accounts by e-mail ({"password", "activation_code"}), and account tokens. */
    private final Map<String, JsonNode> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The node's signal web socket. */
    private final SignalSockets signals = new SignalSockets();
    private final LiveStreams liveStreams;
    /** The brand's app lock settings ({ds}/brands/{brand}/app_lock); none when null. */
    private volatile JsonNode appLock;

    public BackEndStandIn(File sampleDir) throws IOException {
        this.sampleDir = sampleDir;
        liveStreams = new LiveStreams(sampleDir, signals, authKey -> {
            String person = activations.get(String.valueOf(authKey));
            return person == null ? null : docs.get(person);
        });
        event = (ObjectNode) MAPPER.readTree(new File(sampleDir, "event.json"));
        File[] files = new File(sampleDir, "docs").listFiles((dir, name) -> name.endsWith(".json"));
        java.util.Arrays.sort(files);
        for (File file : files) {
            store((ObjectNode) MAPPER.readTree(file), null);
        }
        event.path("sign_in").path("accounts").fields()
                .forEachRemaining(account -> accounts.put(account.getKey(), account.getValue()));
        server.setDispatcher(this);
    }

    /**
     * Starts on this machine with the sample event of stubs/backend/sample; "{node_url}" in its
     * documents becomes the node's URL, as the event's organisers write it.
     */
    public static BackEndStandIn start() throws IOException {
        BackEndStandIn backEnd = new BackEndStandIn(new File("stubs/backend/sample"));
        backEnd.server.start();
        for (ObjectNode doc : new ArrayList<>(backEnd.docs.values())) {
            if (doc.toString().contains("{node_url}")) {
                backEnd.putDocument(MAPPER.readTree(doc.toString().replace("{node_url}", backEnd.getNodeUrl())));
            }
        }
        return backEnd;
    }

    public String getDirectoryServiceUrl() {
        return baseUrl() + DS;
    }

    public String getNodeUrl() {
        return baseUrl() + NODE;
    }

    /** The sample event's activation codes, as in event.json. */
    public List<String> getActivationCodes() {
        List<String> codes = new ArrayList<>();
        event.get("codes").fieldNames().forEachRemaining(codes::add);
        return codes;
    }

    public MockWebServer getServer() {
        return server;
    }

    /** The latest revision of each document of the node database. */
    public java.util.Collection<ObjectNode> getDocuments() {
        return docs.values();
    }

    /** The sequence number of the document's latest revision (0 for none): newer is higher. */
    public long getSequence(String id) {
        return docSeqs.getOrDefault(id, 0L);
    }

    /** Stores a new revision of the document, as the event's organisers would. */
    public void putDocument(JsonNode doc) {
        ObjectNode copy = doc.deepCopy();
        copy.remove("_rev");
        copy.remove("_revisions");
        store(copy, null);
    }

    public LiveStreams getLiveStreams() {
        return liveStreams;
    }

    public SignalSockets getSignals() {
        return signals;
    }

    /** Turns the app lock of every brand on with these settings (LockProperties JSON), or off. */
    public void setAppLock(JsonNode settings) {
        appLock = settings;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    private String baseUrl() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            List<String> path = url.pathSegments();
            String body = request.getBody().readUtf8();
            if (path.size() >= 4 && ("/" + path.get(0)).equals(DS) && path.subList(1, 3).equals(List.of("api", "v1"))) {
                return signIn(request.getMethod(), path.subList(3, path.size()),
                        body.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(body), request);
            }
            if (path.size() >= 2 && ("/" + path.get(0)).equals(DS)) {
                return directoryService(path.subList(1, path.size()), url, request);
            }
            if (path.size() >= 2 && ("/" + path.get(0)).equals(NODE)) {
                List<String> nodePath = path.subList(1, path.size());
                if (nodePath.get(0).equals(DB)) {
                    return database(request.getMethod(), nodePath.subList(1, nodePath.size()), url, body, request);
                }
                if (nodePath.equals(List.of("version"))) {
                    return json(200, MAPPER.createObjectNode().put("status", event.path("node_version").asText()));
                }
                if (nodePath.equals(List.of(eventId(), "revoke-activation"))) {
                    activations.remove(String.valueOf(request.getHeader("X-Auth-Key")));
                    return json(200, MAPPER.createObjectNode().put("ok", true));
                }
                if (nodePath.size() > 4 && nodePath.subList(0, 4).equals(List.of("api", "v1", "eid", eventId()))) {
                    MockResponse reply = liveStreams.handle(request.getMethod(), nodePath.subList(4, nodePath.size()),
                            body.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(body), request.getHeader("X-Auth-Key"));
                    if (reply != null) {
                        return reply;
                    }
                }
                if (nodePath.size() == 5 && nodePath.subList(0, 4).equals(List.of("api", "v1", "events", eventId()))) {
                    return node(nodePath.get(4), body, request);
                }
            }
            return error(404, "not_found", request.getPath());
        } catch (Exception e) {
            return error(500, "server_error", String.valueOf(e));
        }
    }

    // ---- directory service

    private MockResponse directoryService(List<String> path, HttpUrl url, RecordedRequest request) {
        if (path.equals(List.of("nodes"))) {
            // Node of an activation code (upper-case, as the app sends it).
            String code = String.valueOf(url.queryParameter("code")).toUpperCase();
            if (!event.path("codes").has(code)) {
                return error(404, "unknown_code", "No event for code " + code);
            }
            return json(200, nodeInfo());
        }
        if (path.size() == 3 && path.get(0).equals("brands") && path.get(2).equals("app_lock")) {
            return appLock == null ? error(404, "no_app_lock", "No app lock for this brand") : json(200, appLock);
        }
        if (path.equals(List.of("events", eventId(), "node"))) {
            // Node of an activated device, by its auth key; an unknown key is revoked.
            String person = activations.get(String.valueOf(request.getHeader("X-Auth-Key")));
            return json(200, nodeInfo().put("revoke_app_access", person == null));
        }
        return error(404, "not_found", url.encodedPath());
    }

    private ObjectNode nodeInfo() {
        return MAPPER.createObjectNode().put("node_url", getNodeUrl()).put("event_id", eventId());
    }

    // ---- node

    private MockResponse node(String call, String body, RecordedRequest request) throws IOException {
        switch (call) {
            case "activate":
                return activate(body.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(body));
            case "socket":
                return signals.upgrade(activations.containsKey(String.valueOf(request.getHeader("X-Auth-Token"))));
            case "validate":
                return json(200, MAPPER.createObjectNode().set("app_manifest", event.get("manifest")));
            case "kickbacks": {
                String person = activations.get(String.valueOf(request.getHeader("X-Auth-Key")));
                if (person == null) {
                    return error(401, "unauthorized", "Unknown auth key");
                }
                ArrayNode kickbacks = MAPPER.createArrayNode();
                for (JsonNode id : event.get("kickbacks")) {
                    String docId = id.asText().replace("{person_id}", person);
                    if (docs.containsKey(docId)) {
                        kickbacks.add(withoutRevisions(docs.get(docId)));
                    }
                }
                return json(200, MAPPER.createObjectNode().set("docs", kickbacks));
            }
            case "icon":
                return new MockResponse().setHeader("Content-Type", "image/png")
                        .setBody(new okio.Buffer().write(Files.readAllBytes(new File(sampleDir, "icon.png").toPath())));
            case "media":
                // a video's first bytes: nothing decodes it here
                return new MockResponse().setHeader("Content-Type", "video/mp4")
                        .setBody(new okio.Buffer().write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}));
            case "agenda":
                return agenda(request.getRequestUrl());
            case "documents":
                return pdf(docs.get(String.valueOf(request.getRequestUrl().queryParameter("id"))));
            case "liveslides":
                return liveSlides(docs.get(String.valueOf(request.getRequestUrl().queryParameter("id"))));
            case "questions":
            case "votes": {
                // Kept as documents of the asking person, replicated like any other.
                String person = activations.get(String.valueOf(request.getHeader("X-Auth-Key")));
                if (person == null) {
                    return error(401, "unauthorized", "Unknown auth key");
                }
                ObjectNode doc = (ObjectNode) MAPPER.readTree(body);
                doc.put("_id", call + "_" + UUID.randomUUID()).put("fp_type", call.substring(0, call.length() - 1))
                        .put("fp_owner", person);
                return json(201, store(doc, person));
            }
            default:
                return error(404, "not_found", call);
        }
    }

    /**
     * The agenda rows of one day (query "page": {"day"}), narrowed by "filters" ([{"field", "value":
     * [choices]}]) and "search": the sample's agenda_session documents, by start.
     */
    private MockResponse agenda(HttpUrl url) throws IOException {
        JsonNode page = MAPPER.readTree(String.valueOf(url.queryParameter("page")));
        JsonNode filters = MAPPER.readTree(String.valueOf(url.queryParameter("filters")));
        String search = url.queryParameter("search") == null ? "" : url.queryParameter("search").toLowerCase();
        List<ObjectNode> rows = new ArrayList<>();
        for (ObjectNode doc : docs.values()) {
            boolean kept = doc.path("fp_type").asText().equals("agenda_session")
                    && (!page.has("day") || doc.path("day").asInt() == page.path("day").asInt())
                    && doc.toString().toLowerCase().contains(search);
            for (JsonNode filter : filters) {
                List<String> choices = new ArrayList<>();
                filter.path("value").forEach(choice -> choices.add(choice.asText()));
                kept &= choices.contains(doc.path(filter.path("field").asText()).asText());
            }
            if (kept) rows.add(withoutRevisions(doc));
        }
        rows.sort((a, b) -> Long.compare(a.path("start").asLong(), b.path("start").asLong()));
        return json(200, MAPPER.createArrayNode().addAll(rows));
    }

    // ---- sign-in services ({ds}/api/v1/...), from event.json "sign_in"

    private MockResponse signIn(String method, List<String> path, JsonNode request, RecordedRequest raw) {
        JsonNode signIn = event.path("sign_in");
        String email = request.path("email").asText().toLowerCase();
        String call = String.join("/", path);
        if (method.equals("GET") && path.get(0).equals("activation-info")) {
            return json(200, signIn.path("activation_info"));
        }
        if (method.equals("GET") && path.get(0).equals("legal-requirements")) {
            JsonNode requirements = path.size() > 2
                    ? signIn.path("event_legal_requirements").path(path.get(2).toUpperCase())
                    : signIn.path("legal_requirements");
            return json(200, requirements.isMissingNode() ? MAPPER.createArrayNode() : requirements);
        }
        switch (call) {
            case "accounts/lookup": {
                JsonNode account = accounts.get(email);
                if (account != null && account.hasNonNull("activation_code")) {
                    return json(200, MAPPER.createObjectNode().put("activationCode", account.get("activation_code").asText()));
                }
                return json(200, MAPPER.createObjectNode().put("exists", account != null));
            }
            case "accounts/login": {
                JsonNode account = accounts.get(email);
                if (account == null || !account.path("password").asText().equals(request.path("password").asText())) {
                    return signInError(401, "Wrong password", "The e-mail or the password is not right.");
                }
                return json(200, MAPPER.createObjectNode().put("token", newToken(email)));
            }
            case "accounts": {
                if (accounts.containsKey(email)) {
                    return signInError(409, "Account exists", "An account with this e-mail exists.");
                }
                accounts.put(email, MAPPER.createObjectNode().put("password", request.path("password").asText()));
                return json(201, MAPPER.createObjectNode().put("email", email));
            }
            case "accounts/reset-password":
                return accounts.containsKey(email) ? json(200, MAPPER.createObjectNode().put("email", email))
                        : signInError(404, "Unknown account", "No account has this e-mail.");
            case "email-activation": {
                JsonNode fields = signIn.path("email_activation").path("fields");
                boolean formNeeded = fields.size() > 0 && !request.has("fields");
                ObjectNode reply = MAPPER.createObjectNode();
                reply.set("fields", formNeeded ? fields : MAPPER.createArrayNode());
                return json(200, reply.put("pin", !formNeeded)
                        .put("resendDelay", signIn.path("email_activation").path("resend_delay").asInt()));
            }
            case "email-activation/verify":
                if (!signIn.path("email_activation").path("pin").asText().equals(request.path("pin").asText())) {
                    return signInError(400, "Invalid PIN", "This PIN is not valid.");
                }
                return json(200, MAPPER.createObjectNode().put("token", newToken(email)));
            case "invitations":
            case "invitations/revoke": {
                String token = String.valueOf(raw.getHeader("Authorization")).replaceFirst("^Bearer ", "");
                if (!tokens.containsKey(token)) {
                    return signInError(401, "Account expired", "Sign in again.");
                }
                if (call.equals("invitations/revoke")) {
                    tokens.remove(token);
                    return json(200, MAPPER.createObjectNode().put("email", email));
                }
                return json(200, signIn.path("invitations"));
            }
            default:
                return signInError(404, "Not found", call);
        }
    }

    private String newToken(String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return token;
    }

    private static MockResponse signInError(int code, String title, String message) {
        return json(code, MAPPER.createObjectNode().put("title", title).put("message", message));
    }

    /**
     * An activation code gives its person's event, or the blockers of that code while the request
     * does not agree to them. Every activation gets new keys and a new activation uuid.
     */
    private MockResponse activate(JsonNode request) {
        String code = request.path("actcode").asText().toUpperCase();
        JsonNode person = event.path("codes").get(code);
        if (person == null) {
            return error(403, "invalid_code", "Invalid activation code " + code)
                    .setBody(errorBody(1140, "instantiation.invalid_activation_code", code));
        }
        if (person.has("pax_field") && !(person.get("pax_field").asText().equals(request.path("pax_field").asText())
                && person.get("pax_value").asText().equalsIgnoreCase(request.path("pax_value").asText()))) {
            return error(403, "wrong_information", "Wrong attendee information for " + code)
                    .setBody(errorBody(1175, "instantiation.activation_wrong_information", code));
        }
        if (person.has("blockers") && !request.path("blockers_agreed").asBoolean()) {
            return json(200, MAPPER.createObjectNode().set("blockers", person.get("blockers")));
        }
        String personId = person.get("person_id").asText();
        String authKey = UUID.randomUUID().toString();
        activations.put(authKey, personId);
        ObjectNode activated = event.get("event").deepCopy();
        activated.put("event_id", eventId())
                .put("node_url", getNodeUrl())
                .put("person_id", personId)
                .put("actcode", code)
                .put("server_auth_key", authKey)
                .put("private_key", UUID.randomUUID().toString())
                .put("activation_uuid", UUID.randomUUID().toString());
        if (person.has("event_name")) {
            activated.put("event_name", person.get("event_name").asText());
        }
        activated.set("app_manifest", event.get("manifest"));
        return json(200, activated);
    }

    // ---- node database (CouchDB replication protocol)

    private MockResponse database(String method, List<String> path, HttpUrl url, String body, RecordedRequest request)
            throws IOException {
        String person = activations.get(String.valueOf(request.getHeader("X-Auth-Key")));
        if (person == null) {
            return error(401, "unauthorized", "Unknown auth key");
        }
        if (path.isEmpty() || path.get(0).isEmpty()) {
            // The database info here holds only db_name and update_seq, less than CouchDB's, which
            // also gives counts such as doc_count.
            return json(200, MAPPER.createObjectNode().put("db_name", DB).put("update_seq", updateSeq));
        }
        String first = path.get(0);
        switch (first) {
            case "_local": {
                String id = "_local/" + path.get(1);
                if (method.equals("PUT")) {
                    ObjectNode doc = (ObjectNode) MAPPER.readTree(body);
                    localDocs.put(person + "/" + id, doc);
                    // Each write of a _local document answers rev 0-1 here, whereas CouchDB counts
                    // these up (0-1, 0-2, and so on) on each update.
                    return json(201, MAPPER.createObjectNode().put("ok", true).put("id", id).put("rev", "0-1"));
                }
                ObjectNode doc = localDocs.get(person + "/" + id);
                return doc == null ? error(404, "not_found", "missing") : json(200, doc);
            }
            case "_changes":
                return changes(url, method.equals("POST") ? MAPPER.readTree(body) : null, person);
            case "_bulk_get":
                return bulkGet(MAPPER.readTree(body), person);
            case "_all_docs":
                return allDocs(url, method.equals("POST") ? MAPPER.readTree(body) : null, person);
            case "_revs_diff":
                return revsDiff(MAPPER.readTree(body));
            case "_bulk_docs": {
                ArrayNode results = MAPPER.createArrayNode();
                for (JsonNode doc : MAPPER.readTree(body).path("docs")) {
                    System.out.println("Back-end stand-in: pushed " + doc.path("_id").asText() + " (" + doc.path("fp_type").asText()
                            + (doc.has("event") ? " " + doc.path("event").asText() : "")
                            + (doc.has("recipients") ? " to " + doc.path("recipients") : "") + ")");
                    results.add(store((ObjectNode) doc, person));
                }
                return json(201, results);
            }
            default: {
                String id = URLDecoder.decode(first, "UTF-8");
                if (method.equals("PUT")) {
                    ObjectNode doc = (ObjectNode) MAPPER.readTree(body);
                    doc.put("_id", id);
                    return json(201, store(doc, person));
                }
                ObjectNode doc = docs.get(id);
                if (doc == null || !visible(doc, person)) {
                    return error(404, "not_found", "missing");
                }
                return json(200, url.queryParameter("revs") != null ? doc : withoutRevisions(doc));
            }
        }
    }

    /**
     * Changes after "since" (a number), oldest first, limited by "limit"; only the documents named
     * by doc_ids (query or body) when given. Documents owned by another person (fp_owner) are left
     * out; filter "app/global" keeps the documents without an owner, "app/personal" the person's
     * own, "app/syncstream" both.
     */
    private MockResponse changes(HttpUrl url, JsonNode postBody, String person) throws IOException {
        long since = parseLong(url.queryParameter("since"), 0);
        int limit = (int) parseLong(url.queryParameter("limit"), Integer.MAX_VALUE);
        List<String> docIds = null;
        JsonNode ids = postBody != null && postBody.has("doc_ids") ? postBody.get("doc_ids")
                : url.queryParameter("doc_ids") != null ? MAPPER.readTree(url.queryParameter("doc_ids")) : null;
        if (ids != null) {
            docIds = new ArrayList<>();
            for (JsonNode id : ids) {
                docIds.add(id.asText());
            }
        }
        List<Map.Entry<String, Long>> changed = new ArrayList<>();
        for (Map.Entry<String, Long> entry : docSeqs.entrySet()) {
            ObjectNode doc = docs.get(entry.getKey());
            if (entry.getValue() > since && (docIds == null || docIds.contains(entry.getKey()))
                    && visible(doc, person) && passes(url.queryParameter("filter"), doc)) {
                changed.add(entry);
            }
        }
        changed.sort(Map.Entry.comparingByValue());
        ArrayNode results = MAPPER.createArrayNode();
        long lastSeq = since;
        for (Map.Entry<String, Long> entry : changed.subList(0, Math.min(limit, changed.size()))) {
            ObjectNode doc = docs.get(entry.getKey());
            ObjectNode change = results.addObject().put("seq", entry.getValue()).put("id", entry.getKey());
            change.putArray("changes").addObject().put("rev", doc.get("_rev").asText());
            if (doc.path("_deleted").asBoolean()) {
                change.put("deleted", true);
            }
            lastSeq = entry.getValue();
        }
        if (changed.size() <= limit) {
            lastSeq = Math.max(lastSeq, updateSeq);
        }
        ObjectNode reply = MAPPER.createObjectNode();
        reply.set("results", results);
        return json(200, reply.put("last_seq", lastSeq));
    }

    private static boolean passes(String filter, ObjectNode doc) {
        if ("app/global".equals(filter)) {
            return !doc.has("fp_owner");
        }
        if ("app/personal".equals(filter)) {
            return doc.has("fp_owner");
        }
        return true;
    }

    private MockResponse bulkGet(JsonNode request, String person) {
        ArrayNode results = MAPPER.createArrayNode();
        for (JsonNode wanted : request.path("docs")) {
            String id = wanted.path("id").asText();
            ObjectNode doc = docs.get(id);
            ObjectNode result = results.addObject().put("id", id);
            ObjectNode entry = result.putArray("docs").addObject();
            if (doc != null && visible(doc, person)) {
                entry.set("ok", doc);
            } else {
                entry.putObject("error").put("id", id).put("error", "not_found");
            }
        }
        return json(200, MAPPER.createObjectNode().set("results", results));
    }

    private MockResponse allDocs(HttpUrl url, JsonNode request, String person) {
        boolean includeDocs = "true".equals(url.queryParameter("include_docs"));
        List<String> keys = new ArrayList<>();
        if (request != null && request.has("keys")) {
            request.get("keys").forEach(key -> keys.add(key.asText()));
        } else {
            keys.addAll(new java.util.TreeSet<>(docs.keySet()));
        }
        ArrayNode rows = MAPPER.createArrayNode();
        for (String id : keys) {
            ObjectNode doc = docs.get(id);
            ObjectNode row = rows.addObject().put("key", id);
            if (doc == null || !visible(doc, person)) {
                row.put("error", "not_found");
                continue;
            }
            ObjectNode value = row.put("id", id).putObject("value").put("rev", doc.get("_rev").asText());
            if (doc.path("_deleted").asBoolean()) {
                value.put("deleted", true);
            } else if (includeDocs) {
                row.set("doc", withoutRevisions(doc));
            }
        }
        // total_rows is the number of rows returned here, whereas CouchDB gives the number of
        // documents in the whole database, whatever keys were asked for.
        ObjectNode reply = MAPPER.createObjectNode().put("total_rows", rows.size()).put("offset", 0);
        reply.set("rows", rows);
        return json(200, reply);
    }

    private MockResponse revsDiff(JsonNode request) {
        ObjectNode reply = MAPPER.createObjectNode();
        Iterator<Map.Entry<String, JsonNode>> fields = request.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            ObjectNode doc = docs.get(field.getKey());
            ArrayNode missing = MAPPER.createArrayNode();
            for (JsonNode rev : field.getValue()) {
                if (doc == null || !revisionIds(doc).contains(rev.asText())) {
                    missing.add(rev);
                }
            }
            if (missing.size() > 0) {
                reply.putObject(field.getKey()).set("missing", missing);
            }
        }
        return json(200, reply);
    }

    /**
     * Stores a document as the latest revision of its id under the next sequence number. A
     * document without a revision (sample data, a plain PUT) gets the next one, computed from its
     * content; a pushed one keeps its own. Returns {id, rev}.
     */
    private synchronized ObjectNode store(ObjectNode doc, String person) {
        String id = doc.get("_id").asText();
        ObjectNode previous = docs.get(id);
        if (person != null && previous != null && !visible(previous, person)) {
            return MAPPER.createObjectNode().put("id", id).put("error", "forbidden");
        }
        if (!doc.hasNonNull("_rev")) {
            int generation = previous == null ? 1 : Integer.parseInt(previous.get("_rev").asText().split("-")[0]) + 1;
            doc.remove("_revisions");
            doc.put("_rev", generation + "-" + digest(doc.toString()));
        }
        String rev = doc.get("_rev").asText();
        int generation = Integer.parseInt(rev.split("-")[0]);
        if (!doc.has("_revisions")) {
            List<String> ids = previous == null ? new ArrayList<>() : revisionIds(previous);
            ObjectNode revisions = doc.putObject("_revisions").put("start", generation);
            ArrayNode idList = revisions.putArray("ids").add(rev.substring(rev.indexOf('-') + 1));
            ids.forEach(idList::add);
        }
        docs.put(id, doc);
        docSeqs.put(id, ++updateSeq);
        return MAPPER.createObjectNode().put("ok", true).put("id", id).put("rev", rev);
    }

    private static List<String> revisionIds(ObjectNode doc) {
        List<String> ids = new ArrayList<>();
        JsonNode revisions = doc.path("_revisions");
        int generation = revisions.path("start").asInt();
        for (JsonNode id : revisions.path("ids")) {
            ids.add(generation-- + "-" + id.asText());
        }
        return ids;
    }

    private static boolean visible(ObjectNode doc, String person) {
        return !doc.has("fp_owner") || doc.get("fp_owner").asText().equals(person);
    }

    /**
     * The PDF file of a "document": one page per its "pages", each showing its title and number.
     */
    private MockResponse pdf(ObjectNode doc) {
        if (doc == null || !"document".equals(doc.path("fp_type").asText())) {
            return error(404, "not_found", "No such document");
        }
        int pages = Math.max(1, doc.path("pages").asInt(1));
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages; i++) {
            String text = "BT /F1 24 Tf 72 720 Td (" + doc.path("title").asText().replaceAll("[()\\\\]", "")
                    + " - " + (i + 1) + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (5 + 2 * i)
                    + " 0 R /Resources << /Font << /F1 3 0 R >> >> >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xrefOffset).append("\n%%EOF\n");
        // sent slowly, as a real document comes, so that its download can be seen
        return new MockResponse().setHeader("Content-Type", "application/pdf").setBody(pdf.toString())
                .throttleBody(512, 1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * The live state of a slides session ("liveslides" document): its mode ("slides" or
     * "voting"), its page (moved on every "advance_seconds" through "pages", when set) and, while
     * voting, the vote's interactive session ("vote_session").
     */
    private MockResponse liveSlides(ObjectNode state) {
        if (state == null || !"liveslides".equals(state.path("fp_type").asText())) {
            return error(404, "not_found", "No such live slides");
        }
        int page = state.path("page").asInt();
        int advance = state.path("advance_seconds").asInt();
        if (advance > 0) {
            page = (int) ((page + (System.currentTimeMillis() - startMillis) / 1000 / advance) % Math.max(1, state.path("pages").asInt(1)));
        }
        String mode = state.path("mode").asText("slides");
        ObjectNode reply = MAPPER.createObjectNode().put("mode", mode).put("page", page);
        ObjectNode session = docs.get(state.path("vote_session").asText());
        if ("voting".equals(mode) && session != null) {
            reply.putObject("voting").put("vote_question_id", session.get("_id").asText())
                    .set("vote_nav_doc", withoutRevisions(session));
        }
        return json(200, reply);
    }

    private static ObjectNode withoutRevisions(ObjectNode doc) {
        ObjectNode copy = doc.deepCopy();
        copy.remove("_revisions");
        return copy;
    }

    private String eventId() {
        return event.get("event").get("event_id").asText();
    }

    private static long parseLong(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value.replaceAll("\"", ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String digest(String content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static MockResponse json(int code, JsonNode body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    /** An error the app shows: its code and the i18n key of its message. */
    private static String errorBody(int errorCode, String i18nKey, String reason) {
        return MAPPER.createObjectNode().put("error_code", errorCode).put("i18n_key", i18nKey)
                .put("reason", reason).toString();
    }

    static MockResponse error(int code, String error, String reason) {
        return json(code, MAPPER.createObjectNode().put("error", error).put("reason", reason));
    }
}
