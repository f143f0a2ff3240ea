package com.prirero.android.models.navdoc;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The nav doc of a web page screen (webview_nav), also used by the scan and VR screens: the URL
 * with its request headers, the scripts run in the page on its lifecycle and on notifications,
 * and the live stream it belongs to, if any.
 */
public class WebViewNavDoc extends NavDoc {
    private static final long serialVersionUID = 8329616071410961535L;

    @JsonProperty("url")
    protected String url;

    @JsonProperty("request_headers")
    protected Map<String, Object> requestHeaders;

    @JsonProperty("cache")
    protected boolean cache;

    /** Whether links to other sites open in the page rather than in the browser. */
    @JsonProperty("webview_redirect_allowed")
    protected boolean webviewRedirectAllowed;

    @JsonProperty("on_load_js")
    protected String onLoadJs;

    @JsonProperty("will_appear_js")
    protected String willAppearJs;

    @JsonProperty("did_appear_js")
    protected String didAppearJs;

    @JsonProperty("will_disappear_js")
    protected String willDisappearJs;

    @JsonProperty("did_disappear_js")
    protected String didDisappearJs;

    /** Mustache template of the script run on a "webview:notify" notice; {{data}} is its JSON. */
    @JsonProperty("on_notification_js")
    protected String onNotificationJsTemplate;

    @JsonProperty("live_stream_id")
    protected String liveStreamId;

    public String getUrl() {
        return url;
    }

    @Nullable
    public Map<String, Object> getRequestHeaders() {
        return requestHeaders;
    }

    public boolean shouldCache() {
        return cache;
    }

    public boolean getWebviewRedirectAllowed() {
        return webviewRedirectAllowed;
    }

    public String getOnLoadJs() {
        return onLoadJs;
    }

    public String getWillAppearJs() {
        return willAppearJs;
    }

    public String getDidAppearJs() {
        return didAppearJs;
    }

    public String getWillDisappearJs() {
        return willDisappearJs;
    }

    public String getDidDisappearJs() {
        return didDisappearJs;
    }

    public String getOnNotificationJsTemplate() {
        return onNotificationJsTemplate;
    }

    @Nullable
    public String getLiveStreamId() {
        return liveStreamId;
    }
}
