/*
 * Stand-in for ExoPlayer 2's MediaItem: a URI and the request headers to fetch it with.
 */
package com.google.android.exoplayer2;

import java.util.Collections;
import java.util.Map;

public final class MediaItem {
    /**
     * A plain String here; the library keeps an android.net.Uri in the item's playback properties.
     */
    public final String uri;
    public final Map<String, String> requestHeaders;

    private MediaItem(String uri, Map<String, String> requestHeaders) {
        this.uri = uri;
        this.requestHeaders = requestHeaders;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class Builder {
        private String uri;
        private Map<String, String> headers = Collections.emptyMap();

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setRequestHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, headers);
        }
    }
}
