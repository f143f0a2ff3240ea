/*
 * Each instance is bound to one event: start registers it as a change listener on that event's
 * database, and stop removes that same instance. Between the two, changed turns each batch of
 * document ids into local broadcasts.
 */
package com.prirero.android.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.couchbase.lite.Database;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.intents.DocumentChangedIntent;
import com.prirero.android.appreload.intents.InAppNotificationIntent;
import com.prirero.android.models.PrireRoEvent;

import java.util.List;
import java.util.Map;

/**
 * Tells the app of the changes replicated into the active event's database: a local broadcast
 * per changed document (DocumentChangedIntent), THEME_UPDATED_ACTION when the "theme" document
 * changed, the notice "activatedperson_updated" when the person's document did.
 */
public class ChangesFeed implements Database.ChangeListener {

    public static final String THEME_UPDATED_ACTION = "com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION";
    public static final String THEME_DOC_ID = "theme";
    public static final String ACTIVATED_PERSON_UPDATED = "activatedperson_updated";

    private final PrireRoEvent event;

    ChangesFeed(PrireRoEvent event) {
        this.event = event;
    }

    void start() {
        event.getEventDatabase().getDatabase().addChangeListener(this);
    }

    void stop() {
        event.getEventDatabase().getDatabase().removeChangeListener(this);
    }

    /**
     * Local and replicated changes are treated alike, because the external flag is never read.
     */
    @Override
    public void changed(List<String> docIds, boolean external) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
        for (String docId : docIds) {
            // Properties are read per id at broadcast time, so receivers get the current document
            // without a database read of their own.
            Map<String, Object> document = event.getEventDatabase().getDatabase().getDocumentProperties(docId);
            // The generic broadcast goes out first for every id, so a theme or person change
            // produces two broadcasts.
            broadcastManager.sendBroadcast(new DocumentChangedIntent(docId, document));
            if (THEME_DOC_ID.equals(docId)) {
                broadcastManager.sendBroadcast(new Intent(THEME_UPDATED_ACTION));
            }
            // docId is the receiver of equals, so a null person id never matches and causes no
            // exception.
            if (docId.equals(event.getPersonId())) {
                broadcastManager.sendBroadcast(new InAppNotificationIntent(ACTIVATED_PERSON_UPDATED));
            }
        }
    }
}
