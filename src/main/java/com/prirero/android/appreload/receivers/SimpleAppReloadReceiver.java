/*
 * Turns each matched broadcast into an immediate onReloadTriggered call, with no batching and no
 * look at the intent's action or extras.
 */
package com.prirero.android.appreload.receivers;

import android.content.Intent;

import com.prirero.android.appreload.BaseAppReloadReceiver;

/**
 * Reloads at once on every matched broadcast.
 */
public abstract class SimpleAppReloadReceiver extends BaseAppReloadReceiver {

    @Override
    public void handleReloadIntent(Intent intent) {
        onReloadTriggered();
    }

    protected abstract void onReloadTriggered();
}
