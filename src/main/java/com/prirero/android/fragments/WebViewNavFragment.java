/*
 * Shows a nav document in a WebView-based view and ties that view to the fragment lifecycle. On
 * creation it restores or generates the container id and builds the view. When a nav document
 * exists, it also attaches a URL listener and loads the view's JavaScript, then switches the
 * window's soft-input mode to resize. On destruction it releases the scripts and restores the
 * saved mode. An app-reload receiver turns document changes and notifications into page reloads,
 * except that the webview:notify trigger passes its data to the page's scripts instead. The inner
 * listener decides which URLs the WebView may load and runs functions named by app URLs.
 */
package com.prirero.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.WebViewFragmentView;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.events.NavEvent;

import java.util.HashMap;

public class WebViewNavFragment
        extends NavFragment<WebViewNavDoc, WebViewFragmentView> {

    protected static final String TAG = WebViewNavFragment.class.getSimpleName();

    /**
     * Id of the view container; it is kept in the saved state so that the recreated view reuses
     * the same id.
     */
    private int containerId;

    private final String CONTAINER_ID_KEY = "WebViewNavFragment#CONTAINER_ID_KEY";

    /**
     * Document changes and plain notifications both reload the page; data notifications are routed
     * by their trigger.
     */
    @Override
    @NonNull
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        return new AppReloadReceiver() {
            @Override
            protected void onDocumentChanged(HashMap<String, Object> docFields) {
                WebViewNavFragment.this.onReloadTriggered();
            }

            @Override
            protected void onNotificationData(String trigger, HashMap<String, Object> fields) {
                WebViewNavFragment.this.onNotificationData(trigger, fields);
            }

            @Override
            protected void onNotify() {
                WebViewNavFragment.this.onReloadTriggered();
            }
        };
    }

    private final String notifyWebViewBroadcast = "webview:notify";

    /**
     * Only an exact match to the notify trigger forwards the data to the view's scripts; a null or
     * any other trigger reloads the page.
     */
    private void onNotificationData(String trigger, HashMap<String, Object> data) {
        if (notifyWebViewBroadcast.equals(trigger)) {
            navView.runOnNotificationJs(data);
        } else {
            onReloadTriggered();
        }
    }

    /**
     * The window's soft-input mode as captured before this fragment changes it; it is put back
     * when the view is destroyed.
     */
    private int currentSoftInputMode;

    private void restoreSoftInputMode(PrireRoActivity activity) {
        activity.getWindow().setSoftInputMode(currentSoftInputMode);
    }

    private void saveCurrentSoftKeyboardInputMode() {
        currentSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
    }

    private void setSoftKeyboardInputMode() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Nullable
    public WebView getWebView() {
        return navView != null ? navView.getWebView() : null;
    }

    private class PrireRoWebViewPageListener
            implements PrireRoWebView.WebViewPageListener {

        /**
         * Checks run in order, and the first match allows the URL. The order is: a callback URL on
         * the nav document's own authority, then the device server host over http or https, then
         * any http URL when the nav document allows redirects. The host is compared with the
         * encoded authority, so an address such as host:8080 matches only when getHost returns
         * that exact string.
         */
        @Override
        public boolean checkUrlAllowed(String url) {
            PrireRoApplication app = PrireRoApplication.getInstance();

            String authority = Uri.parse(url).getEncodedAuthority();

            if (url.contains("callback=") && navDoc != null && navDoc.getUrl() != null
                    && TextUtils.equals(authority, Uri.parse(navDoc.getUrl()).getEncodedAuthority())) {
                return true;
            }

            if (url.startsWith("http://") && app.getDeviceServer().getHost().equals(authority)) {
                return true;
            }

            if (url.startsWith("https://") && app.getDeviceServer().getHost().equals(authority)) {
                return true;
            }

            if (navDoc != null && url.startsWith("http")) {
                if (navDoc.getWebviewRedirectAllowed()) {
                    return true;
                } else {
                    // A blocked web URL is handed to another activity through ACTION_VIEW and
                    // still returns false. Non-http URLs, and any URL when there is no nav
                    // document, are refused without opening anything.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }

            return false;
        }

        /**
         * A URL that fails to parse, or whose function throws, is only logged; a URL that names no
         * function is ignored.
         */
        @Override
        public void onPrireRoUrl(String prireRoUrl) {
            try {
                PrireRoUri prireRoUri = PrireRoUri.parse(prireRoUrl);
                PrireRoFunction target = prireRoUri.getFunction();

                if (target != null) {
                    //noinspection unchecked
                    target.execute(WebViewNavFragment.this);
                }
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Failed to execute prirero url");
            }
        }
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();
        // Tags the nav event with the FSTG data-source type after the base setup has run.
        analyticsNavEvent.setDsType(NavEvent.DsTrackingParams.FSTG.getType());
    }

    public void loadingStarted(String url) {
        // The URL is set on the nav event before load-start tracking runs.
        analyticsNavEvent.setRequestUrl(url);
        trackDsLoadStart();
    }

    public void loadingFinished() {
        trackDsLoadFinished();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View parentView = inflateFragmentView(inflater, container, R.layout.fragment_webview_nav);

        // After recreation the saved id is reused; on first creation a new unique view id is
        // generated.
        containerId = savedInstanceState != null ? savedInstanceState.getInt(CONTAINER_ID_KEY) : ViewCompat.generateViewId();

        navView = new WebViewFragmentView(this, navDoc, parentView);
        navView.setFragmentViewContainer(containerId);
        navView.setupViews();

        if (navDoc != null) {
            navView.setOnUrlRequestedListener(new PrireRoWebViewPageListener());
            navView.loadJs();
        }

        // Saving must come before setting; if the order were reversed, the saved mode would
        // already be ADJUST_RESIZE and the original mode would be lost on restore.
        saveCurrentSoftKeyboardInputMode();
        setSoftKeyboardInputMode();

        return navView.getView();
    }

    @Override
    public void onDestroyView() {
        // Mirrors onCreateView, which loads the scripts only when a nav document exists.
        if (navDoc != null) {
            navView.releaseJs();
        }

        restoreSoftInputMode(getPrireRoActivity());

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Guards against the case where no view has been built, so there is nothing to pause.
        if (navView == null) {
            return;
        }

        navView.setWebViewInactive();

        if (getWebView() != null) {
            getWebView().onPause();
        }
    }

    @Override
    protected void onReloadTriggered() {
        // Reloads the current page; this is the shared target for document changes, plain
        // notifications and every trigger other than webview:notify.
        if (getWebView() != null) {
            getWebView().reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (navView == null) {
            return;
        }

        // The view is marked active only when a WebView exists, whereas onPause marks it inactive
        // regardless.
        if (getWebView() != null) {
            navView.setWebViewActive();
            getWebView().onResume();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView when the fragment is recreated.
        outState.putInt(CONTAINER_ID_KEY, containerId);
    }
}
