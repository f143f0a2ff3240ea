/*
 * A process-wide singleton that posts event notifications and schedules local ones with
 * AlarmManager. reloadLocalNotifications first cancels every alarm it recorded. If the config
 * enables local notifications, it then loads the source and sets one RTC_WAKEUP alarm for each
 * item still in the future. Each alarm's PendingIntent targets LocalNotificationReceiver, which
 * calls processNotification when the alarm fires. The set of scheduled ids is shared between the
 * reload and the source callback, and both guard it by synchronizing on the set itself.
 */
package com.prirero.android.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.NotificationHelper;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.ds.SourceConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows the event's notifications and schedules its local ones (the data source of the config's
 * local notifications). Opening a notification starts the app with its target action.
 */
public class NotificationDispatcher {

    public static final String CHANNEL_ID = "event_notifications";
    public static final String EXTRA_TARGET = "notification_target";
    /**
     * Package-private key, shared with LocalNotificationReceiver, which reads the map back from
     * this extra.
     */
    static final String EXTRA_NOTIFICATION = "notification";

    private static final NotificationDispatcher INSTANCE = new NotificationDispatcher();

    /**
     * Ids of the scheduled local notifications, so a reload cancels them first.
     */
    private final Set<String> scheduledIds = new HashSet<>();

    public static NotificationDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Posts the notification; tapping it opens the app, which runs its target.
     */
    public void processNotification(NotificationParams notification) {
        final Context context = PrireRoApplication.getInstance();
        // Notification channels exist only from API 26. Creating a channel again with the same id
        // updates it rather than adding a second one, so this can run on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Event", NotificationManager.IMPORTANCE_DEFAULT));
        }
        final Intent open = new Intent(context, PrireRoActivity.class).putExtra(EXTRA_TARGET, notification.getTarget());
        // The request code comes from the id's hash, so different notifications get separate
        // PendingIntents. FLAG_UPDATE_CURRENT puts the latest target into a PendingIntent that
        // already matches.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, notification.getId().hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Android identifies a posted notification by its tag and id together. With the id as tag
        // and a fixed number, each notification id gets its own entry, and posting the same id
        // again replaces it.
        NotificationManagerCompat.from(context).notify(notification.getId(), NotificationHelper.NOTIFICATION_ID,
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getMessage())
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build());
    }

    /**
     * Cancels the scheduled local notifications and schedules those of the config's source that
     * are still to come.
     */
    public void reloadLocalNotifications(Context context, ConfigDocument configDocument) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The cancel intents are built without the extra. PendingIntent matching ignores extras,
        // so the same action, component and request code find each scheduled alarm.
        synchronized (scheduledIds) {
            for (String id : scheduledIds) {
                alarmManager.cancel(alarmIntent(context, id, null));
            }
            scheduledIds.clear();
        }
        // The cancelling above runs even when the feature is off, so turning it off in the config
        // also removes alarms set earlier.
        if (!configDocument.isLocalNotificationsEnabled()) return;
        configDocument.getLocalNotificationsSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> items) {
                final long now = System.currentTimeMillis();
                for (Map<String, Object> item : items) {
                    final NotificationParams notification = new NotificationParams(item);
                    // "date" is in epoch seconds while AlarmManager takes milliseconds; for
                    // example, 90 becomes 90000. An item with no date gives 0 and is skipped as
                    // past.
                    final long due = notification.getDate() * 1000L;
                    if (due <= now) continue;
                    // Setting an alarm again for the same id replaces the earlier one, because the
                    // PendingIntent matches.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, due, alarmIntent(context, notification.getId(), item));
                    // Takes the same lock as the clearing above, so a reload cannot clear the set
                    // while this callback is adding to it.
                    synchronized (scheduledIds) {
                        scheduledIds.add(notification.getId());
                    }
                }
            }
        });
    }

    private static PendingIntent alarmIntent(Context context, String id, Map<String, Object> notification) {
        // Using the id as the intent's action makes the intents of different notifications unequal
        // even when their hash codes, and so their request codes, collide.
        final Intent intent = new Intent(context, LocalNotificationReceiver.class).setAction(id);
        // The map is copied into a HashMap so the extra can go in as a Serializable.
        if (notification != null) intent.putExtra(EXTRA_NOTIFICATION, new HashMap<>(notification));
        return PendingIntent.getBroadcast(context, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
