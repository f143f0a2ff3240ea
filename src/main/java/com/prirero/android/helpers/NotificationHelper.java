package com.prirero.android.helpers;

import androidx.core.app.NotificationManagerCompat;

import com.prirero.android.PrireRoApplication;

/**
 * Access to the app's system notifications. A notification is posted with its subject (for
 * example a conversation id) as tag and NOTIFICATION_ID as id, so the subject alone dismisses it.
 */
public class NotificationHelper {

    public static final int NOTIFICATION_ID = 0;

    private static final NotificationHelper INSTANCE = new NotificationHelper();

    private NotificationHelper() {
    }

    public static NotificationHelper getInstance() {
        return INSTANCE;
    }

    public void cancelNotification(String tag) {
        NotificationManagerCompat.from(PrireRoApplication.getInstance()).cancel(tag, NOTIFICATION_ID);
    }
}
