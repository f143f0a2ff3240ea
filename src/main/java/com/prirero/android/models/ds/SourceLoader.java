/*
 * Loads the rows of a nav document's data source off the main thread and delivers them on it.
 * loadRaw picks the source kind: local Couch documents filtered by selector and search text, an
 * HTTP GET of a URL, or an app script, each giving an untyped result. loadSource flattens that
 * result into row maps with toRows, while load and loadTypedSource convert it with Jackson to a
 * type the caller gives. Each call starts a new load from a copy of the source's params taken at
 * that moment.
 */
package com.prirero.android.models.ds;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.appscripts.core.AppScriptRunner;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Loads the rows of a data source (see DataSource for the three kinds) for a nav document:
 * in the background, delivered on the main thread.
 */
public class SourceLoader {

    private final DataSource dataSource;
    private final String navDocId;

    /**
     * A null dataSource is accepted here and only reported once a load is asked for.
     */
    private SourceLoader(@Nullable DataSource dataSource, String navDocId) {
        this.dataSource = dataSource;
        this.navDocId = navDocId;
    }

    public static SourceLoader forDataSource(@Nullable DataSource dataSource, String navDocId) {
        return new SourceLoader(dataSource, navDocId);
    }

    /**
     * Failures, a missing or disabled source included, are logged and passed to
     * consumer.onError(Throwable) on the main thread; the Disposable is discarded, so this load
     * cannot be cancelled from here.
     */
    public void loadSource(SourceConsumer consumer) {
        loadRaw()
                .map(SourceLoader::toRows)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer::onSourceLoaded, error -> {
                    Timber.w(error, "Unable to load the data source of %s", navDocId);
                    consumer.onError(error);
                });
    }

    /**
     * @throws IllegalStateException if there is no data source to load
     */
    public <T> void loadTypedSource(TypeReference<T> type, TypedSourceConsumer<T> consumer) {
        // Unlike loadSource, a null source throws right away in the caller; a disabled source
        // still arrives later as an error.
        if (dataSource == null) {
            throw new IllegalStateException("No data source for " + navDocId);
        }
        // load already observes on the main thread; the Throwable is logged but the typed consumer
        // only gets the no-argument onError.
        load(type).subscribe(consumer::onTypedSourceLoaded, error -> {
            Timber.w(error, "Unable to load the data source of %s", navDocId);
            consumer.onError();
        });
    }

    /**
     * The source's result converted to T; a one-row result converts its row when T is not a list.
     */
    public <T> Single<T> load(TypeReference<T> type) {
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        JavaType javaType = mapper.getTypeFactory().constructType(type);
        return loadRaw()
                .map(raw -> {
                    Object value = raw;
                    // Example: for a single-object type and a raw result of [{a:1},{a:2}], only
                    // {a:1} is converted; a List type converts the whole list, and a raw Map
                    // passes through unchanged.
                    if (!javaType.isCollectionLikeType() && !javaType.isArrayType() && raw instanceof List) {
                        List<?> rows = (List<?>) raw;
                        // An empty list for a non-list type fails the Single instead of converting
                        // nothing.
                        if (rows.isEmpty()) throw new IllegalStateException("No rows for " + navDocId);
                        value = rows.get(0);
                    }
                    return mapper.<T>convertValue(value, javaType);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Single<Object> loadRaw() {
        // Returned as failed Singles rather than thrown, so subscribers see these through their
        // error callback.
        if (dataSource == null || !dataSource.isEnabled()) {
            return Single.error(new IllegalStateException("No enabled data source for " + navDocId));
        }
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        if (event == null) {
            return Single.error(new IllegalStateException("No active event"));
        }
        // The params as they are now: a screen may change them for its next load before this one runs.
        Map<String, Object> params = params();
        switch (dataSource.getSourceType()) {
            case Couch:
                // fromCallable and defer do the work at subscription time, which subscribeOn puts
                // on the io scheduler.
                return Single.fromCallable(() -> queryLocal(event, params));
            case URL:
                return Single.fromCallable(() -> request(event, params));
            case JavaScript:
                return Single.defer(() -> AppScriptRunner.getExecutor().performScript(
                        AppScripts.INSTANCE.getJsSourceCode(dataSource.getJsPath()), params, dataSource.getJsPath()));
            default:
                return Single.error(new IllegalStateException("Unknown data source type for " + navDocId));
        }
    }

    private Map<String, Object> params() {
        // A copy, so the request and query below never write into the source's own params map.
        return dataSource.getParams() != null ? new HashMap<>(dataSource.getParams()) : new HashMap<>();
    }

    /**
     * The local documents matching the selector (and the "search" text), sorted; each row also
     * has a "key": the document id unless it has its own.
     */
    private List<Map<String, Object>> queryLocal(PrireRoEvent event, Map<String, Object> params) {
        Map<String, Object> selector = dataSource.getSelector();
        // Lowercased with Locale.ROOT, as contains lowercases values, so the match ignores case
        // whatever the device locale.
        String search = CouchTyper.toString(params.get("search")).toLowerCase(Locale.ROOT);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> doc : event.getEventDatabase().getAllDocuments()) {
            if (matches(doc, selector) && (search.isEmpty() || contains(doc, search))) {
                // An existing "key" is kept even when its value is null, since containsKey checks
                // presence only.
                if (!doc.containsKey("key")) doc.put("key", doc.get("_id"));
                rows.add(doc);
            }
        }
        String sortBy = dataSource.getSortBy();
        if (sortBy != null) {
            // String compareTo gives a case-sensitive lexicographic order, and Collections.sort is
            // stable, so rows with equal keys keep database order.
            Collections.sort(rows, (a, b) -> CouchTyper.toString(a.get(sortBy)).compareTo(CouchTyper.toString(b.get(sortBy))));
        }
        return rows;
    }

    private static boolean matches(Map<String, Object> doc, Map<String, Object> selector) {
        // A null selector accepts every document.
        if (selector == null) return true;
        for (Map.Entry<String, Object> condition : selector.entrySet()) {
            Object value = doc.get(condition.getKey());
            Object wanted = condition.getValue();
            // A collection means "one of": {type: ["session","break"]} matches type "session",
            // though there the value is not stringified, so 5 does not match "5". Otherwise both
            // sides compare as strings, so 5 matches "5" and a missing field matches only a wanted
            // null or the text "null".
            boolean ok = wanted instanceof Collection ? ((Collection<?>) wanted).contains(value) : String.valueOf(wanted).equals(String.valueOf(value));
            if (!ok) return false;
        }
        return true;
    }

    private static boolean contains(Map<String, Object> doc, String search) {
        for (Object value : doc.values()) {
            // Only String values are searched; numbers and nested maps or lists never match.
            if (value instanceof String && ((String) value).toLowerCase(Locale.ROOT).contains(search)) return true;
        }
        return false;
    }

    /** GET of the source's URL with its params as query, and the event's auth headers. */
    private Object request(PrireRoEvent event, Map<String, Object> params) throws IOException {
        String url = dataSource.getSourceUrl();
        // A URL without a scheme separator is taken as a path under the event's node API base,
        // e.g. "sessions" becomes that base plus "/sessions".
        if (!url.contains("://")) {
            url = PrireRoApi.getNodeApiEventUrl(event) + "/" + url;
        }
        // HttpUrl.get throws on a malformed URL; inside fromCallable this becomes the Single's
        // error.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Object value = param.getValue();
            if (value != null) {
                // Strings go as they are and other values are JSON-encoded, so 3 becomes "3" and a
                // list becomes its JSON text; null params are dropped.
                builder.addQueryParameter(param.getKey(), value instanceof String ? (String) value : mapper.writeValueAsString(value));
            }
        }
        // Copied before Accept is added, so the helper's map is not written to.
        Map<String, String> headers = new HashMap<>(NetworkHelper.getServerAuthHeaders(event));
        headers.put("Accept", "application/json");
        // try-with-resources closes the response and its body on the failure path too.
        try (Response response = new RemoteUrlLoader(builder.build().toString(), headers).get()) {
            if (!response.isSuccessful()) {
                throw new IOException("Data source " + navDocId + " replied HTTP " + response.code());
            }
            // Parsed into plain Jackson types: objects become Maps, arrays Lists.
            return mapper.readValue(response.body().string(), Object.class);
        }
    }

    /** A list of rows; {"rows": [...]} gives its rows; one object gives one row. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toRows(Object raw) {
        // Example: {rows: [{a:1}, 7]} gives [{a:1}], since non-map rows are dropped; a Map whose
        // "rows" is not a list is one row, and any other value gives no rows.
        if (raw instanceof Map && ((Map<String, Object>) raw).get("rows") instanceof List) {
            raw = ((Map<String, Object>) raw).get("rows");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (raw instanceof List) {
            for (Object row : (List<Object>) raw) {
                if (row instanceof Map) rows.add((Map<String, Object>) row);
            }
        } else if (raw instanceof Map) {
            rows.add((Map<String, Object>) raw);
        }
        return rows;
    }
}
