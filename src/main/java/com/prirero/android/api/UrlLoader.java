package com.prirero.android.api;

import com.prirero.android.PrireRoApplication;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads a URL without back-end headers: media, documents, cached files.
 */
public class UrlLoader {

    private final String url;

    public UrlLoader(String url) {
        this.url = url;
    }

    /** The status code of a HEAD request. */
    public int head() throws IOException {
        Request request = new Request.Builder().url(url).head().build();
        try (Response response = PrireRoApplication.getInstance().getHttpClient().newCall(request).execute()) {
            return response.code();
        }
    }

    /**
     * The body of a GET request; the caller closes it.
     *
     * @throws HttpException when the reply is not a success
     */
    public InputStream getInputStream() throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        Response response = PrireRoApplication.getInstance().getHttpClient().newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new HttpException(response.code(), url);
        }
        return response.body().byteStream();
    }

    public static class HttpException extends IOException {
        private final int statusCode;

        public HttpException(int statusCode, String url) {
            super("HTTP " + statusCode + " for " + url);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
