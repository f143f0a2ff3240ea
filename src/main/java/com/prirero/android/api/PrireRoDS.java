/*
 * Builds directory-service URLs from DirectoryService's base address plus a path and a query map,
 * and sends GET requests through RemoteUrlLoader with an Accept: application/json header. Both
 * calls return the OkHttp Response unread, so the caller reads and closes it.
 */
package com.prirero.android.api;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Response;

import com.prirero.android.models.PrireRoEvent;

/**
 * Calls to the directory service, which knows the node of each event (see PrireRoApi for the
 * paths).
 */
public class PrireRoDS {

    /**
     * The node of an activation code: GET {ds}/nodes?code=C&standard_plus=B.
     */
    public static Response getNodeForCode(String code, boolean standardPlus) throws IOException {
        // LinkedHashMap keeps insertion order, so the URL reads e.g. ?code=AB&standard_plus=true;
        // a null code is dropped by url().
        LinkedHashMap<String, String> query = new LinkedHashMap<>();
        query.put("code", code);
        query.put("standard_plus", String.valueOf(standardPlus));
        return new RemoteUrlLoader(url("nodes", query), jsonHeaders()).get();
    }

    /**
     * The node nearest to this device for the event: GET {ds}/events/{eventId}/node?query.
     */
    public static Response getNearestNode(PrireRoEvent event, HashMap<String, String> headers,
                                          LinkedHashMap<String, String> query) throws IOException {
        Map<String, String> allHeaders = jsonHeaders();
        // Caller headers are added after the defaults, so a caller's Accept replaces the JSON one.
        allHeaders.putAll(headers);
        // The event id is form-encoded, so a '/' in it becomes %2F and stays within one path
        // segment.
        return new RemoteUrlLoader(url("events/" + URLEncoder.encode(event.getEventId(), "UTF-8") + "/node", query), allHeaders).get();
    }

    private static String url(String path, LinkedHashMap<String, String> query) {
        String base = DirectoryService.getDsUrl();
        // Joins base and path with exactly one slash: a base of "…/ds" or "…/ds/" both give
        // "…/ds/nodes". HttpUrl.get throws IllegalArgumentException when the result is not a valid
        // http or https URL.
        HttpUrl.Builder builder = HttpUrl.get(base.endsWith("/") ? base + path : base + "/" + path).newBuilder();
        for (Map.Entry<String, String> param : query.entrySet()) {
            // Null values are skipped rather than sent as empty parameters; addQueryParameter does
            // the percent-encoding.
            if (param.getValue() != null) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        return builder.build().toString();
    }

    private static Map<String, String> jsonHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        return headers;
    }
}
