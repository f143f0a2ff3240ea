package com.prirero.android.intents;

import android.content.Intent;
import android.net.Uri;

/**
 * A reset link for the app lock code, e.g. {@code <scheme>://reset_app_lock?token=...}, as the
 * activity receives it.
 */
public class ResetAppLockIntent extends Intent {

    private static final String HOST = "reset_app_lock";

    public ResetAppLockIntent(Intent intent) {
        super(intent);
    }

    public static boolean isResetAppLockIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data != null && HOST.equals(data.getHost());
    }

    public String getToken() {
        return getData().getQueryParameter("token");
    }
}
