/*
 * Wraps one URL and header map in OkHttp requests on the application's shared client. get and post
 * block until the reply arrives, while postEnqueued hands the reply to a callback. Both post paths
 * serialize the body map with the app's Jackson mapper and send it as UTF-8 JSON.
 */
package com.prirero.android.api;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP requests to the back end with the given headers, on the app's HTTP client. Bodies are
 * sent as JSON.
 */
public class RemoteUrlLoader {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String url;
    private final Map<String, String> headers;

    public RemoteUrlLoader(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public Response get() throws IOException {
        // execute() blocks the calling thread, and Android forbids network calls on the main
        // thread; the caller must close the returned Response.
        return PrireRoApplication.getInstance().getHttpClient().newCall(request().get().build()).execute();
    }

    public Response post(Map<String, Object> body) throws IOException {
        return PrireRoApplication.getInstance().getHttpClient().newCall(postRequest(body)).execute();
    }

    /**
     * Posts without waiting; the callback gets the reply on OkHttp's thread.
     */
    public void postEnqueued(Map<String, Object> body, Map<String, String> queryParams, Callback callback) throws IOException {
        // The body is serialized here before enqueueing, so a Jackson failure is thrown from this
        // method instead of reaching the callback.
        PrireRoApplication.getInstance().getHttpClient().newCall(postRequest(body)).enqueue(callback);
    }

    private okhttp3.Request postRequest(Map<String, Object> body) throws IOException {
        // writeValueAsBytes throws JsonProcessingException, an IOException, for values Jackson
        // cannot serialize.
        byte[] json = ObjectMapperFactory.getObjectMapper().writeValueAsBytes(body);
        return request().post(RequestBody.create(JSON, json)).build();
    }

    private Request.Builder request() {
        Request.Builder builder = new Request.Builder().url(url);
        // A null header map is allowed. header() replaces any earlier value of the same name, and
        // null values are skipped.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        return builder;
    }
}
