/*
 * Turns each connectivity broadcast into one listener call, chosen by NetworkHelper.isOnline() at
 * the moment the broadcast arrives rather than by anything the intent carries.
 */
package com.prirero.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirero.android.helpers.NetworkHelper;

/**
 * Receives "android.net.conn.CONNECTIVITY_CHANGE" and tells its listener whether the device is
 * online now.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {

    public interface ConnectivityChangeListener {
        void onConnected();

        void onDisconnected();
    }

    private final ConnectivityChangeListener listener;

    public ConnectivityChangedReceiver(ConnectivityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is never read, so a broadcast after which nothing changed still calls one of
        // the two methods.
        if (NetworkHelper.isOnline()) {
            listener.onConnected();
        } else {
            listener.onDisconnected();
        }
    }
}
