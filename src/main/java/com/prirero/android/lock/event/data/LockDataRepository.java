package com.prirero.android.lock.event.data;

import androidx.annotation.Nullable;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.Map;

import timber.log.Timber;

/**
 * Event lock data of the active event: its settings (the "event_lock" entry of the event's config
 * document) and the code the user set (kept per event in the Me document).
 */
public class LockDataRepository {

    private static final String CONFIG_DOC_ID = "config";
    private static final String EVENT_LOCK_KEY = "event_lock";

    private LockProperties settings;

    public interface SaveLockDataCallback {
        void onLockDataSaved();
    }

    /**
     * Reads the settings of the active event again; they are null when there is no active event or
     * its config has no event lock entry.
     */
    public void refreshData() {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        LockProperties properties = null;
        if (event != null && event.getEventDatabase() != null) {
            try {
                Object eventLock = event.getEventDatabase().getR(Map.class, CONFIG_DOC_ID).blockingGet().get(EVENT_LOCK_KEY);
                if (eventLock != null) {
                    properties = ObjectMapperFactory.getObjectMapper().convertValue(eventLock, LockProperties.class);
                }
            } catch (RuntimeException e) {
                Timber.w(e, "Unable to read the event lock settings");
            }
        }
        settings = properties;
    }

    @Nullable
    public LockProperties getSettings() {
        return settings;
    }

    @Nullable
    public LockData getUserData() {
        try {
            return MeDoc.getCachedMeDocument().getLockData(PrireRoApplication.getInstance().getActiveEvent());
        } catch (LocalDbTask.LocalDbException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Stores the code (null removes it) for the active event and saves the Me document; the
     * callback runs once it is saved.
     */
    public void saveUserData(@Nullable LockData lockData, SaveLockDataCallback callback) {
        try {
            MeDoc meDoc = MeDoc.getCachedMeDocument();
            meDoc.setLockData(PrireRoApplication.getInstance().getActiveEvent(), lockData);
            meDoc.save().subscribe(callback::onLockDataSaved, Timber::e);
        } catch (LocalDbTask.LocalDbException e) {
            Timber.e(e);
        }
    }
}
