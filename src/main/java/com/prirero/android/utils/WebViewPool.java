/*
 * Process-wide cache of PrireRoWebView instances keyed by URL and container id. getWebView either
 * reuses a cached webview, detaching it from its old parent, or creates one and starts loading the
 * URL. It adds the event node's auth headers when the caller gives none. flush empties the map at
 * once, and the actual cleanup runs later on the main thread.
 */
package com.prirero.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.ViewGroup;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.elements.PrireRoWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WebViewPool {

    public static final String TAG = "WebViewPool";

    protected static PrireRoApplication mApp = PrireRoApplication.getInstance();
    private static WebViewPool mInstance;
    /**
     * A key pairs the URL with the container id. Only webviews requested with useCache are stored.
     */
    protected Map<Pair<String, Integer>, PrireRoWebView> mWebViews = new HashMap<>();

    private Handler mWebViewClearHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            PrireRoWebView prireRoWebView = (PrireRoWebView) msg.obj;


            // A webview marked active when its message arrives is skipped, so it is neither
            // cleared nor destroyed, even though flush has already dropped it from the map.
            if (prireRoWebView.isActive()) {
                return;
            }

            prireRoWebView.clearCache(false);
            prireRoWebView.clearView();

            if (prireRoWebView.getParent() != null && prireRoWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) prireRoWebView.getParent()).removeView(prireRoWebView);
            }
            prireRoWebView.destroy();
        }
    };

    /**
     * Lazily created singleton, guarded by the class lock.
     */
    public static synchronized WebViewPool getInstance() {
        if (mInstance == null) {
            mInstance = new WebViewPool();
        }
        return mInstance;
    }

    protected PrireRoWebView createNewWebView(Context context) {
        return new PrireRoWebView(context);
    }

    /**
     * Calling this method will clear the cache and remove the webviews from the managed list.
     */
    public void flush() {
        Set<Map.Entry<Pair<String, Integer>, PrireRoWebView>> webViews = mWebViews.entrySet();
        for (Map.Entry<Pair<String, Integer>, PrireRoWebView> entry : webViews) {
            PrireRoWebView value = entry.getValue();
            Message msg = mWebViewClearHandler.obtainMessage(0, value);
            msg.sendToTarget();
        }
        // Clearing the entry-set view empties mWebViews itself. The queued messages still hold the
        // webviews until the handler runs.
        webViews.clear();
    }

    public PrireRoWebView getWebView(Context context, String url, Map<String, String> headers, boolean useCache, int containerId) throws RuntimeException {
        PrireRoWebView webView;
        // The key is the URL with the container id. The same URL in two containers gets two
        // separate webviews.
        Pair<String, Integer> key = new Pair<>(url, containerId);

        PrireRoEvent currentEvent = mApp.getActiveEvent();

        if (currentEvent == null) {
            // Callers such as WebViewFragmentView catch this and end up with no webview.
            throw new RuntimeException("Cannot create a PrireroWebView, active event is NULL");
        }

        // Requests to the event's node get the server auth headers
        String eventBaseUrl = currentEvent.getNodeUrl();

        webView = mWebViews.get(key);
        // The cache is used only when useCache is set and a webview exists for the key. Otherwise
        // a new one is created, which also happens for every request without useCache.
        if (useCache && webView != null) {
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
        } else {
            webView = createNewWebView(context);

            // Auth headers are added only when the caller passed no headers, the node URL is
            // known, the URL starts with it and the event has an auth key. Explicit headers are
            // used as given.
            if ((headers == null) && (eventBaseUrl != null) && url.startsWith(eventBaseUrl) && currentEvent.hasAuthKey()) {
                webView.loadUrlWithAuthCheck(url, NetworkHelper.getServerAuthHeaders(url, currentEvent));
            } else {
                webView.loadUrlWithAuthCheck(url, headers);
            }

            // A webview created without useCache is not stored, and any existing entry for the key
            // is left as it was.
            if (useCache) {
                if (!mWebViews.containsKey(key)) {
                    mWebViews.put(key, webView);
                } else {
                    webView = mWebViews.get(key);
                }
            }
        }

        return webView;
    }
}
