package com.prirero.android.fragments.sync.task;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.services.ReplicationManager;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.tasks.BackEndTask;

/**
 * Makes an event the active one: the previous active event stops syncing, the event's local
 * database opens, and the Me document records the event.
 */
public class ActivateEventTask extends BackEndTask<PrireRoEvent, Void, Void> {

    @Override
    protected Void doInBackground(PrireRoEvent... params) throws Exception {
        final PrireRoEvent event = params[0];
        final PrireRoApplication app = PrireRoApplication.getInstance();
        final PrireRoEvent previousEvent = app.getActiveEvent();
        if (previousEvent != null && !previousEvent.equals(event)) {
            ServiceManager.getInstance().stopChangesFeed();
            ReplicationManager.INSTANCE.stopReplication();
        }
        // Throws when the database can't be opened, before the event becomes active.
        event.getEventDatabase();
        app.setActiveEvent(event);
        MeDoc.getAndSaveAsync();
        return null;
    }
}
