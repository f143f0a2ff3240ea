/*
 * Sends authenticated JSON POSTs to the event's node API and builds the event icon URL. Each post
 * carries the event's server auth headers plus Accept: application/json, and returns the Response
 * unread for the caller to close.
 */
package com.prirero.android.api;

import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * REST calls to the event's node: questions, votes, the event icon.
 */
public class PrireRoNode {

    public static String eventIconUrl(String apiBase, String eventId) {
        // apiBase is joined without a separator, so it needs a trailing slash: "…/v1/" gives
        // "…/v1/events/E/icon".
        return apiBase + "events/" + eventId + "/icon";
    }

    /** POST {node}/api/v1/events/{eventId}/questions with the question's fields. */
    public static Response askQuestion(PrireRoEvent event, Map<String, Object> question) throws IOException {
        return post(event, "/questions", question);
    }

    /** POST {node}/api/v1/events/{eventId}/votes with pid, interactivesessionid, castvalue. */
    public static Response postVote(PrireRoEvent event, Map<String, Object> vote) throws IOException {
        return post(event, "/votes", vote);
    }

    private static Response post(PrireRoEvent event, String path, Map<String, Object> body) throws IOException {
        // Copied into a new map, so adding Accept leaves the map NetworkHelper returned untouched;
        // Accept replaces any Accept the auth headers carry.
        Map<String, String> headers = new HashMap<>(NetworkHelper.getServerAuthHeaders(event));
        headers.put("Accept", "application/json");
        return new RemoteUrlLoader(PrireRoApi.getNodeApiEventUrl(event) + path, headers).post(body);
    }
}
