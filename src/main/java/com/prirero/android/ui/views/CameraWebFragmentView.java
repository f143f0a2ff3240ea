/*
 * Base view for screens that pair a camera preview with a page from WebViewPool. The holder builds
 * the preview only when the layout has a camera container, and the page is added only when the
 * layout has a web container and the nav doc a URL, so both are optional and every method checks
 * for them. loadJs stores the nav doc's scripts on the web view; they run at once if the page has
 * already loaded, otherwise the web view runs them when loading finishes. onDestroyFragmentView
 * closes the camera and detaches the pooled page.
 */
package com.prirero.android.ui.views;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.prirero.android.R;
import com.prirero.android.camera.CameraPreview;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.WebViewPool;

/**
 * The camera preview with the nav doc's page over or beside it (scan and VR screens). The page
 * comes from WebViewPool and runs the nav doc's scripts like a web view nav.
 */
public abstract class CameraWebFragmentView<F extends NavFragment> extends NavFragmentView<WebViewNavDoc, F> {

    protected final CameraWebHolder holder;

    protected CameraWebFragmentView(F fragment, WebViewNavDoc navDoc, View view) {
        super(fragment, navDoc, view);
        holder = new CameraWebHolder(view);
    }

    /**
     * Adds the nav doc's page, when it names one.
     */
    protected void setupWebView() {
        // Returns early when there is no web container, when a page is already attached (so
        // repeated calls add it only once), or when the nav doc has no URL.
        if (holder.webViewContainer == null || holder.webView != null || TextUtils.isEmpty(getNavDoc().getUrl())) {
            return;
        }
        // The URL is rendered as a template with empty values, so no row data goes into it.
        String url = MustacheHelper.execute(getNavDoc().getUrl(), new RenderValues());
        try {
            // Any runtime failure from the pool or from addView is logged and leaves webView null,
            // so the screen shows without a page.
            PrireRoWebView webView = WebViewPool.getInstance().getWebView(
                    getFragment().getActivity(), url, null, getNavDoc().shouldCache(), holder.webViewContainer.getId());
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            holder.webViewContainer.addView(webView);
            holder.webView = webView;
        } catch (RuntimeException e) {
            PrireRoLog.e(TAG, "Unable to show " + url, e);
        }
    }

    @Nullable
    public PrireRoWebView getWebView() {
        return holder.webView;
    }

    public void setOnUrlRequestedListener(@Nullable PrireRoWebView.WebViewPageListener listener) {
        if (getWebView() != null) {
            getWebView().setOnUrlRequestedListener(listener);
        }
    }

    public void loadJs() {
        if (getWebView() == null) {
            return;
        }
        setWebViewActive();
        getWebView().getSettings().setJavaScriptEnabled(true);
        getWebView().setOnLoadJs(getNavDoc().getOnLoadJs());
        getWebView().setWillAppearJs(getNavDoc().getWillAppearJs());
        getWebView().setDidAppearJs(getNavDoc().getDidAppearJs());
        // A pooled page may have finished loading before this screen, in which case its
        // page-finished callback has already passed, so the scripts run here.
        if (getWebView().isPageLoaded()) {
            getWebView().loadInitialJavascript();
        }
    }

    public void releaseJs() {
        if (getWebView() == null) {
            return;
        }
        // These checks skip only null; loadJavascript itself also ignores empty text.
        if (getNavDoc().getWillDisappearJs() != null) {
            getWebView().loadJavascript(getNavDoc().getWillDisappearJs());
        }
        if (getNavDoc().getDidDisappearJs() != null) {
            getWebView().loadJavascript(getNavDoc().getDidDisappearJs());
        }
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

    /**
     * Opens the camera into the preview; false when there is no camera to open.
     */
    public boolean addCamera() {
        if (holder.cameraPreview == null) {
            return false;
        }
        // The result is whatever the preview's open call reports.
        return holder.cameraPreview.open();
    }

    public void releaseCamera() {
        if (holder.cameraPreview != null) {
            holder.cameraPreview.release();
        }
    }

    /**
     * The pooled page outlives this view, so it is detached and loses its listeners.
     */
    @Override
    public void onDestroyFragmentView() {
        releaseCamera();
        if (holder.webView != null) {
            // The listener is dropped before detaching, so a page reused by another screen no
            // longer calls back into this fragment.
            holder.webView.setOnUrlRequestedListener(null);
            // webViewContainer is non-null here, because webView is only set after being added to
            // it.
            holder.webViewContainer.removeView(holder.webView);
            holder.webView = null;
        }
        super.onDestroyFragmentView();
    }

    @Override
    public NavFragmentViewHolder getViewHolder() {
        return holder;
    }

    public static class CameraWebHolder extends NavFragmentViewHolder {
        @Nullable
        protected final ViewGroup cameraContainer;
        @Nullable
        protected final CameraPreview cameraPreview;
        @Nullable
        protected final ViewGroup webViewContainer;
        @Nullable
        protected PrireRoWebView webView;

        protected CameraWebHolder(View view) {
            super(view);
            cameraContainer = view.findViewById(R.id.camera_preview_container);
            webViewContainer = view.findViewById(R.id.webview_container);
            if (cameraContainer != null) {
                cameraPreview = new CameraPreview(view.getContext());
                // Index 0 places the preview beneath any children already in the container.
                cameraContainer.addView(cameraPreview, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                cameraPreview = null;
            }
        }
    }
}
