/*
 * Takes the notification map out of the fired alarm's intent and hands it to
 * NotificationDispatcher, which posts it.
 */
package com.prirero.android.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Shows a local notification when its time comes (scheduled by NotificationDispatcher).
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        final Object notification = intent.getSerializableExtra(NotificationDispatcher.EXTRA_NOTIFICATION);
        // A missing extra, or one that is not a map, is ignored. The unchecked cast relies on
        // NotificationDispatcher storing a HashMap with String keys.
        if (notification instanceof Map) {
            NotificationDispatcher.getInstance().processNotification(new NotificationParams((Map<String, Object>) notification));
        }
    }
}
