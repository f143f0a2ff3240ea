/*
 * Lets subclasses react to a matched reload broadcast by its intent alone: onReceive passes every
 * intent straight to handleReloadIntent.
 */
package com.prirero.android.appreload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the reload broadcasts matched by an AppReloadFilter.
 */
public abstract class BaseAppReloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        handleReloadIntent(intent);
    }

    public abstract void handleReloadIntent(Intent intent);
}
