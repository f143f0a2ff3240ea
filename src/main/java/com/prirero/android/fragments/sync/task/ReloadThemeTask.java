/*
 * On a worker thread, drops the event theme and reads it again from the active event, then
 * broadcasts THEME_UPDATED_ACTION inside the app so that screens listening for it re-theme. A
 * failure only logs a warning, and no broadcast is sent.
 */
package com.prirero.android.fragments.sync.task;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.PrireRoEvent;

import timber.log.Timber;

/**
 * Reloads the theme of the active event from its "theme" document, then tells the screens to
 * re-theme their views.
 */
public class ReloadThemeTask extends AsyncTask<PrireRoEvent, Void, Boolean> {

    public static final String THEME_UPDATED_ACTION = "com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION";

    @Override
    protected Boolean doInBackground(PrireRoEvent... params) {
        // With no active event there is no theme to read, and returning false makes onSuccess skip
        // the broadcast.
        if (PrireRoApplication.getInstance().getActiveEvent() == null) {
            return false;
        }
        // The reset has to come before getEventTheme, which then loads the theme again.
        ThemeHelper.getInstance().resetEventTheme();
        ThemeHelper.getInstance().getEventTheme();
        return true;
    }

    @Override
    protected void onSuccess(Boolean themeLoaded) {
        if (themeLoaded) {
            // LocalBroadcastManager delivers this only to receivers registered in this app's
            // process for THEME_UPDATED_ACTION.
            LocalBroadcastManager.getInstance(PrireRoApplication.getInstance())
                    .sendBroadcast(new Intent(THEME_UPDATED_ACTION));
        }
    }

    @Override
    protected void onError(Throwable error) {
        Timber.w(error, "Unable to reload the event theme");
    }
}
