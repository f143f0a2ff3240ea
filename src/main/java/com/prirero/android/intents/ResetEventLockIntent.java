package com.prirero.android.intents;

import android.content.Intent;
import android.net.Uri;

/**
 * A reset link for the event lock code, e.g. {@code <scheme>://reset_event_lock?token=...}, as
 * the activity receives it.
 */
public class ResetEventLockIntent extends Intent {

    private static final String HOST = "reset_event_lock";

    public ResetEventLockIntent(Intent intent) {
        super(intent);
    }

    public static boolean isResetEventLockIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data != null && HOST.equals(data.getHost());
    }

    public String getToken() {
        return getData().getQueryParameter("token");
    }
}
