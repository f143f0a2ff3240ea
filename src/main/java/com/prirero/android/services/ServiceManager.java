package com.prirero.android.services;

import android.os.Handler;
import android.os.Looper;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.notification.NotificationDispatcher;
import com.prirero.android.tasks.DirectoryServiceTask;

import java.util.concurrent.TimeUnit;

/**
 * The background services of the active event: the changes feed, the local notifications of its
 * config and the directory-service inquirer, which asks every few minutes whether the event moved
 * to another node or was revoked.
 * While asleep, or while a new event replicates for the first time, the inquirer does not ask.
 */
public class ServiceManager {

    static final long DIRECTORY_SERVICE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final ServiceManager instance = new ServiceManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable inquirer = this::inquireDirectoryService;
    private ChangesFeed changesFeed;
    private boolean inquirerStarted;
    private boolean awake = true;
    private boolean newEventReplicating;

    public static ServiceManager getInstance() {
        return instance;
    }

    public synchronized void startChangesFeed() {
        stopChangesFeed();
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        if (event != null) {
            changesFeed = new ChangesFeed(event);
            changesFeed.start();
        }
    }

    public synchronized void stopChangesFeed() {
        if (changesFeed != null) {
            changesFeed.stop();
            changesFeed = null;
        }
    }

    public void startDirectoryServiceInquirer() {
        inquirerStarted = true;
        handler.removeCallbacks(inquirer);
        handler.post(inquirer);
    }

    private void inquireDirectoryService() {
        if (awake && !newEventReplicating && PrireRoApplication.getInstance().getActiveEvent() != null) {
            new DirectoryServiceTask().execute();
        }
        handler.postDelayed(inquirer, DIRECTORY_SERVICE_INTERVAL_MILLIS);
    }

    /**
     * Schedules the local notifications of the event's config.
     */
    public void loadConfigDocument(ConfigDocument configDocument) {
        NotificationDispatcher.getInstance().reloadLocalNotifications(PrireRoApplication.getInstance(), configDocument);
    }

    public void setNewEventReplicating(boolean newEventReplicating) {
        this.newEventReplicating = newEventReplicating;
    }

    public void wakeup() {
        awake = true;
        if (inquirerStarted) {
            handler.removeCallbacks(inquirer);
            handler.post(inquirer);
        }
    }

    public void sleep() {
        awake = false;
        handler.removeCallbacks(inquirer);
    }
}
