package com.prirero.android.ui.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The web view of web-view nav screens. Links with the app's action scheme ("prirero://...") go
 * to the page listener instead of loading; other links load only when the listener allows them.
 * The nav doc's scripts run when the page has loaded (onLoad, willAppear, didAppear).
 */
public class PrireRoWebView extends WebView {

    public static final String ACTION_SCHEME = "prirero";

    /**
     * Told of the links a page opens.
     */
    public interface WebViewPageListener {
        boolean checkUrlAllowed(String url);

        void onPrireRoUrl(String url);
    }

    public interface ProgressListener {
        void onPageLoaded();
    }

    @Nullable
    private WebViewPageListener pageListener;
    @Nullable
    private ProgressListener progressListener;
    private String onLoadJs;
    private String willAppearJs;
    private String didAppearJs;
    private boolean pageLoaded = false;
    private boolean active = false;

    @SuppressLint("SetJavaScriptEnabled")
    public PrireRoWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageLoaded = true;
                loadInitialJavascript();
                if (progressListener != null) progressListener.onPageLoaded();
            }
        });
    }

    /**
     * True when the link is handled here and must not load.
     */
    private boolean handleUrl(String url) {
        if (ACTION_SCHEME.equals(Uri.parse(url).getScheme())) {
            if (pageListener != null) pageListener.onPrireRoUrl(url);
            return true;
        }
        return pageListener != null && !pageListener.checkUrlAllowed(url);
    }

    public void loadUrlWithAuthCheck(String url, @Nullable Map<String, String> headers) {
        pageLoaded = false;
        loadUrl(url, headers == null ? new HashMap<>() : headers);
    }

    public void setOnUrlRequestedListener(@Nullable WebViewPageListener listener) {
        this.pageListener = listener;
    }

    public void setProgressListener(@Nullable ProgressListener listener) {
        this.progressListener = listener;
    }

    public void setOnLoadJs(String onLoadJs) {
        this.onLoadJs = onLoadJs;
    }

    public void setWillAppearJs(String willAppearJs) {
        this.willAppearJs = willAppearJs;
    }

    public void setDidAppearJs(String didAppearJs) {
        this.didAppearJs = didAppearJs;
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    /**
     * Runs the page's onLoad, willAppear and didAppear scripts, those that are set.
     */
    public void loadInitialJavascript() {
        loadJavascript(onLoadJs);
        loadJavascript(willAppearJs);
        loadJavascript(didAppearJs);
    }

    public void loadJavascript(@Nullable String js) {
        if (!TextUtils.isEmpty(js)) {
            evaluateJavascript(js, null);
        }
    }

    /**
     * An active web view is shown by a screen and is not cleared from the pool.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
