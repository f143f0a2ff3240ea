/*
 * Shows a web page described by a nav document inside a fragment, taking the webview from
 * WebViewPool rather than creating it. setupViews renders the URL and request headers through
 * Mustache, asks the pool for a webview keyed by URL and container id, attaches it to the holder's
 * container and reports loading start and finish to the fragment. loadJs and releaseJs hand the
 * nav doc's lifecycle scripts to that webview, and runOnNotificationJs pushes notification data
 * into it as JSON. Every webview call is guarded by a null check, because the webview exists only
 * after setupViews succeeds. onDestroyFragmentView detaches it so the pool can reuse it.
 */
package com.prirero.android.ui.views;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.prirero.android.R;
import com.prirero.android.fragments.WebViewNavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.WebViewPool;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class WebViewFragmentView extends NavFragmentView<WebViewNavDoc, WebViewNavFragment> {

    /**
     * Name under which the notification JSON is exposed to the Mustache template in
     * runOnNotificationJs.
     */
    private final String notifyWebviewDataKey = "data";
    protected WebViewHolder webViewHolder;
    protected String url;

    /**
     * Part of the pool key used in setupViews; it stays 0 unless setFragmentViewContainer is
     * called before setupViews.
     */
    private int containerId;

    public WebViewFragmentView(WebViewNavFragment navFragment, WebViewNavDoc navDoc, View view) {
        super(navFragment, navDoc, view);
        webViewHolder = new WebViewHolder(view);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null until setupViews has attached a webview, and also when the pool threw there.
     */
    @Nullable
    public PrireRoWebView getWebView() {
        return webViewHolder.webview;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadJs() {
        if (getWebView() == null) {
            return;
        }
        setWebViewActive();

        String onLoadJs = getNavDoc().getOnLoadJs();
        String willAppearJs = getNavDoc().getWillAppearJs();
        String didAppearJs = getNavDoc().getDidAppearJs();

        getWebView().getSettings().setJavaScriptEnabled(true);
        getWebView().setOnLoadJs(onLoadJs);
        getWebView().setWillAppearJs(willAppearJs);
        getWebView().setDidAppearJs(didAppearJs);
        // The scripts run right away only when the page already reports itself loaded, as with a
        // cached webview reused from the pool; otherwise this method only stores them on the
        // webview.
        if (getWebView().isPageLoaded()) {
            getWebView().loadInitialJavascript();
        }
    }

    @Override
    public void onDestroyFragmentView() {
        super.onDestroyFragmentView();
        if (getWebView() != null) {
            // The webview may stay in WebViewPool and be handed to another fragment, so callbacks
            // into this fragment are dropped and it is taken out of this container.
            getWebView().setOnUrlRequestedListener(null);
            getWebView().setProgressListener(null);

            webViewHolder.container.removeView(getWebView());
        }
        webViewHolder.webview = null;
        webViewHolder.container = null;
        webViewHolder = null;
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    public void releaseJs() {
        String willDisappearJs = getNavDoc().getWillDisappearJs();
        String didDisappearJs = getNavDoc().getDidDisappearJs();

        // The will-disappear script is sent before the did-disappear one, and each is sent only
        // when the nav doc defines it.
        if (willDisappearJs != null && getWebView() != null) {
            getWebView().loadJavascript(willDisappearJs);
        }

        if (didDisappearJs != null && getWebView() != null) {
            getWebView().loadJavascript(didDisappearJs);
        }
    }

    public void runOnNotificationJs(Map<String, Object> data) {
        try {
            // The data is serialized before the template is checked, so a serialization failure is
            // logged even when no template is set. For example, a map holding count=2 becomes
            // {"count":2} and is rendered into the template under "data".
            String dataJson = ObjectMapperFactory.getObjectMapper().writeValueAsString(data);

            String onNotificationJsTemplate = getNavDoc().getOnNotificationJsTemplate();

            if (!TextUtils.isEmpty(onNotificationJsTemplate) && (getWebView() != null)) {

                String executedTemplate = MustacheHelper.execute(onNotificationJsTemplate, notifyWebviewDataKey, dataJson);

                getWebView().loadJavascript(executedTemplate);
            }
        } catch (JsonProcessingException e) {
            Timber.e(e, "Unable to deliver notification to webview: " + data);
        }
    }

    /**
     * The container id is part of the WebViewPool key, so different containers get different webviews
     */
    public void setFragmentViewContainer(int containerId) {
        this.containerId = containerId;
    }

    public void setOnUrlRequestedListener(@Nullable PrireRoWebView.WebViewPageListener listener) {
        if (getWebView() != null) {
            getWebView().setOnUrlRequestedListener(listener);
        }
    }

    protected void setUrl(String url) {
        this.url = url;
    }

    public void setWebViewActive() {
        if (getWebView() != null) {
            getWebView().setActive(true);
        }
    }

    public void setWebViewInactive() {
        if (getWebView() != null) {
            getWebView().setActive(false);
        }
    }

    @Override
    public void setupViews() {

        RenderValues renderValues = new RenderValues();
        // One fresh RenderValues is used for the URL and every header, and the rendered URL serves
        // as both the pool key and the stored url.
        String navDocUrl = MustacheHelper.execute(getNavDoc().getUrl(), renderValues);

        Map<String, Object> requestHeaders = getNavDoc().getRequestHeaders();
        Map<String, String> headers = null;
        // With no request headers, headers stays null, which lets the pool add server auth headers
        // for URLs on the event's node.
        if (requestHeaders != null) {
            headers = new HashMap<>(requestHeaders.size());
            for (Map.Entry<String, Object> stringMapEntry : requestHeaders.entrySet()) {
                // Keys and values are both rendered. Values go through String.valueOf, so a number
                // such as 5 becomes "5" and a null value becomes "null".
                headers.put(MustacheHelper.execute(stringMapEntry.getKey(), renderValues),
                        MustacheHelper.execute(String.valueOf(stringMapEntry.getValue()), renderValues));
            }
        }

        boolean shouldCache = shouldCache();

        try {
            // The pool throws a RuntimeException when there is no active event. In that case
            // nothing is attached, the webview stays null and loadingStarted is never called.
            PrireRoWebView webView = WebViewPool.getInstance().getWebView(
                    getFragment().getActivity(), navDocUrl, headers, shouldCache, this.containerId);

            setUrl(navDocUrl);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The fragment learns that loading has finished through this listener.
            webView.setProgressListener(() -> navFragment.loadingFinished());
            webViewHolder.container.addView(webView);
            webViewHolder.webview = webView;

            navFragment.loadingStarted(navDocUrl);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("WebView required url", navDocUrl);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    protected boolean shouldCache() {
        // A missing nav doc means no caching.
        return getNavDoc() != null && getNavDoc().shouldCache();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
    }

    @Override
    public NavFragmentViewHolder getViewHolder() {
        return webViewHolder;
    }

    /**
     * Holds the container looked up from the layout and the webview placed in it; setupViews fills
     * webview and onDestroyFragmentView clears both fields.
     */
    class WebViewHolder extends NavFragmentViewHolder {

        protected @Nullable
        PrireRoWebView webview;
        protected ViewGroup container;

        public WebViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.webview_container);
        }
    }
}
