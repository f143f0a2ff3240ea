// Stand-in for Couchbase Lite 1.x (not served here): gives the replicator its HTTP client.
package com.couchbase.lite.support;

import okhttp3.OkHttpClient;

public interface HttpClientFactory {
    OkHttpClient getOkHttpClient();
}
