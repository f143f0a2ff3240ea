/*
 * Turns a scanned value into either an invitation or an activation code and hands it to one of two
 * abstract callbacks that subclasses implement. runScanEvents is the entry point. A value
 * containing "invite" is read as a URI with email and invitationToken query parameters. Any other
 * value loses the app's activation scheme prefix or, failing that, is parsed as a URL whose code
 * query parameter is taken. The screen inflates without its own toolbar but shows the activity's
 * action bar, titled with a branded string.
 */
package com.prirero.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.ActivationHelper;
import com.prirero.android.ui.views.ScanFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class ActivateScanFragment extends ScanNavFragment {
    protected String getCodeFromUrl(String urlStr) {
        try {
            URL url = new URL(urlStr);
            String query = url.getQuery();
            if (query == null) {
                return null;
            }
            String[] params = query.split("&");
            Map<String, String> map = new HashMap<>();
            for (String param : params) {
                String name = param.split("=")[0];
                String value = param.split("=")[1];
                map.put(name, value);
            }
            return map.get("code");
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Impossible to parse url with activation code", e);
        }
        return null;
    }

    public abstract void onActivationCodeScanned(String code);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hasToolbar = false;
        View rootView = inflateFragmentView(inflater, container, R.layout.fragment_scan_activation);
        navView = new ScanFragmentView(this, navDoc, rootView);
        return rootView;
    }

    public abstract void onInvitationEmailScanned(String token, String email);

    @Override
    public boolean providesOptionsMenu() {
        return true;
    }

    @Override
    public void onResume() {
        // Set before super.onResume() so the flag is already true while the inherited resume logic
        // runs.
        isActivationScanFragment = true;
        ActionBar toolbar = getPrireRoActivity().getSupportActionBar();
        if (toolbar != null) {
            toolbar.show();
        }
        super.onResume();
    }

    @Override
    protected void runScanEvents(String scannedValue) {

        String activationCode = scannedValue;
        // Get the application instance
        PrireRoApplication app = PrireRoApplication.getInstance();

        // Matches "invite" anywhere in the value. If email or token is missing, control falls
        // through to onActivationCodeScanned with the raw scanned text.
        if (scannedValue.contains("invite")) {
            Uri uri = Uri.parse(scannedValue);

            String email = uri.getQueryParameter("email");
            String token = uri.getQueryParameter("invitationToken");

            if (email != null && token != null) {
                onInvitationEmailScanned(token, email);
                return;
            }

        } else {
            // The activation code may come wrapped in an activation scheme URI
            if (scannedValue.startsWith(app.getAppActivationScheme())) {
                // Removes every occurrence of "<scheme>://act?", so "<scheme>://act?ABC" becomes
                // "ABC". A value that starts with the scheme but lacks "://act?" is passed on
                // whole.
                activationCode = scannedValue.replace(app.getAppActivationScheme() + "://act?", "");
            } else {
                // Try to parse the url and take the code from its query.
                String code = getCodeFromUrl(scannedValue);
                // When the value is not a URL or has no code parameter, the scanned text itself is
                // used as the code.
                if (code != null) {
                    activationCode = code;
                }
            }

        }

        onActivationCodeScanned(activationCode);
    }

    @Override
    public void setNavMenu() {
        super.setNavMenu();
        ActionBar toolbar = getPrireRoActivity().getSupportActionBar();
        if (toolbar != null) {
            String title = ActivationHelper.translateBranding("instantiation.scan.title");
            toolbar.setTitle(title);
        }
    }
}
