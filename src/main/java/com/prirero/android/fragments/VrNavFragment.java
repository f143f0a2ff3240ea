/*
 * Shows a web-based VR page full screen in landscape inside a VrFragmentView WebView with camera
 * access. Landscape orientation and fullscreen are forced on view creation and restored in
 * onDestroy. WebView pause and resume follow the fragment lifecycle, while the camera is requested
 * on each onStart and released on each onStop. PrireRoWebViewPageListener decides which URLs the
 * WebView may load and runs in-app prirero URLs as functions against this fragment. loadingStarted
 * and loadingFinished feed analytics load timing.
 */
package com.prirero.android.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.VrFragmentView;
import com.prirero.android.utils.PermissionHelper;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.events.NavEvent;

import java.util.HashMap;
import java.util.List;

public class VrNavFragment extends NavFragment<WebViewNavDoc, VrFragmentView> {

    private final static int PERMISSION_REQUEST_CAMERA = 9896;

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();
        // Adds the tracking type from NavEvent.DsTrackingParams.FSTG on top of the base analytics
        // setup.
        analyticsNavEvent.setDsType(NavEvent.DsTrackingParams.FSTG.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflateFragmentView(inflater, container, R.layout.fragment_vr_nav);

        // Orientation, the window flag and system UI hiding are applied before the view is built,
        // and undone in onDestroy.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUI();

        navView = new VrFragmentView(this, navDoc, v);
        navView.setOnUrlRequestedListener(new PrireRoWebViewPageListener());

        return navView.getView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        showSystemUI();

        // The activity may already be gone at destruction, so orientation and flags are restored
        // only while attached.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the listener stops the WebView from calling back into this fragment once its
        // view is gone.
        navView.releaseJs();
        navView.setWebViewInactive();
        navView.setOnUrlRequestedListener(null);
        super.onDestroyView();
    }

    public WebView getWebView() {
        if (navView != null) {
            return navView.getWebView();
        } else {
            return null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause pauses extra WebView processing while the fragment is not in the
        // foreground; the WebView may be null.
        if (navView.getWebView() != null) {
            navView.getWebView().onPause();
        }
    }

    @Override
    protected void onReloadTriggered() {
        navView.getWebView().reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns early when no view has been created.
        if (navView == null) {
            return;
        }
        if (navView.getWebView() != null) {
            navView.getWebView().onResume();
        }
    }

    /**
     * Define the actions to be taken for each PrireRoWebView event
     */
    class PrireRoWebViewPageListener implements PrireRoWebView.WebViewPageListener {
        @Override
        public boolean checkUrlAllowed(String input) {
            PrireRoApplication app = PrireRoApplication.getInstance();
            String authority = Uri.parse(input).getEncodedAuthority();
            // Links carrying "callback=" are allowed when their authority matches that of the nav
            // doc's URL.
            if (input.contains("callback=") && navDoc != null && navDoc.getUrl() != null
                    && TextUtils.equals(authority, Uri.parse(navDoc.getUrl()).getEncodedAuthority())) {
                return true;
            } else if (input.startsWith("http://") && app.getDeviceServer().getHost().equals(authority)) {
                return true;
            } else if (input.startsWith("https://") && app.getDeviceServer().getHost().equals(authority)) {
                return true;
            } else if (navDoc != null && input.startsWith("http")) {
                if (navDoc.getWebviewRedirectAllowed()) {
                    return true;
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(input));
                    startActivityForResult(i, 27083);
                    return false;
                }
            }
            return false;
        }

        @Override
        public void onPrireRoUrl(String input) {
            try {
                // The URL is parsed into a function that runs against this fragment; any failure
                // is only logged, so a bad URL is ignored.
                PrireRoUri uri = PrireRoUri.parse(input);
                PrireRoFunction function = uri.getFunction();
                if (function != null) {
                    function.execute(VrNavFragment.this);
                }
            } catch (Exception e) {
                PrireRoLog.w(CoreFragment.TAG, "Failed to execute prirero url");
            }
        }
    }

    private void hideSystemUI() {
        getPrireRoActivity().setFullscreen(true);
    }

    private void showSystemUI() {
        getPrireRoActivity().setFullscreen(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requested on every start: when granted, the camera is added to the view; when declined,
        // a translated toast is shown.
        requestCameraPermission();
    }

    private void requestCameraPermission() {
        PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
            @Override
            public void onGranted() {
                addCamera();
            }

            @Override
            public void onDeclined(HashMap<Boolean, List<String>> permissions) {
                Toast.makeText(getActivity(), TrHelper.getInstance().find("camera_nav.no_access"), Toast.LENGTH_SHORT).show();
            }
        }, Manifest.permission.CAMERA);
    }

    public void loadingStarted(String url) {
        analyticsNavEvent.setRequestUrl(url);
        trackDsLoadStart();
    }

    public void loadingFinished() {
        trackDsLoadFinished();
    }

    public void addCamera() {
        // Does nothing when no view exists.
        if (navView != null) {
            navView.addCamera();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the camera that onStart's permission callback added.
        navView.releaseCamera();
    }

    @Override
    public void setNavMenu() {
        // The action bar is hidden so the page uses the whole screen.
        super.setNavMenu();
        final AppCompatActivity activity = getPrireRoActivity();
        if (activity != null) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
        }
    }
}
