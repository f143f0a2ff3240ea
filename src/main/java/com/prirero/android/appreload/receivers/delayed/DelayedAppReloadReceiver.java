/*
 * handleReloadIntent sorts each broadcast into changed documents or notices, grouping notice data
 * by notice name. It schedules deliver only when no delivery is pending. deliver snapshots and
 * resets the fields, then calls onDocumentChanged before the notice callbacks.
 */
package com.prirero.android.appreload.receivers.delayed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.intents.DocumentChangedIntent;
import com.prirero.android.appreload.intents.InAppNotificationIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers the broadcasts that arrive within DELAY_MILLIS of the first one, so a burst of changes
 * (a replication) reloads once: the changed documents go to onDocumentChanged together, and
 * onNotify runs once if notices came too.
 */
public abstract class DelayedAppReloadReceiver extends BaseAppReloadReceiver {

    protected static final long DELAY_MILLIS = 500L;

    /**
     * Main-looper handler, so deliver and the subclass callbacks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<HashMap<String, Object>> changedDocs = new ArrayList<>();
    private final Map<String, ArrayList<HashMap<String, Object>>> notificationsData = new HashMap<>();
    private boolean notified = false;
    private boolean pending = false;

    @Override
    public void handleReloadIntent(Intent intent) {
        if (DocumentChangedIntent.isDocumentChange(intent)) {
            changedDocs.add(DocumentChangedIntent.getDocument(intent));
        } else {
            notified = true;
            final HashMap<String, Object> data = InAppNotificationIntent.getData(intent);
            if (data != null) {
                // The notice name is the action with the prefix removed:
                // "…IN_APP_NOTIFICATION:activatedperson_updated" gives "activatedperson_updated".
                final String notice = intent.getAction().substring(InAppNotificationIntent.ACTION_PREFIX.length());
                if (!notificationsData.containsKey(notice)) notificationsData.put(notice, new ArrayList<>());
                notificationsData.get(notice).add(data);
            }
        }
        // Later broadcasts do not extend the window. Broadcasts at 0, 200 and 450 ms get one
        // delivery at about 500 ms; a broadcast at 600 ms opens a new window ending near 1100 ms.
        if (!pending) {
            pending = true;
            handler.postDelayed(this::deliver, DELAY_MILLIS);
        }
    }

    private void deliver() {
        // State is copied and reset before any callback runs, so broadcasts that arrive during the
        // callbacks start a new batch instead of being cleared. The lists in the copied map stay
        // intact because only the original map is cleared.
        final List<HashMap<String, Object>> docs = new ArrayList<>(changedDocs);
        final boolean notify = notified;
        final Map<String, ArrayList<HashMap<String, Object>>> data = new HashMap<>(notificationsData);
        changedDocs.clear();
        notificationsData.clear();
        notified = false;
        pending = false;
        if (!docs.isEmpty()) onDocumentChanged(docs);
        // Documents alone never call onNotify. When any notice carried data, only
        // onNotificationData runs, and its default calls onNotify once; otherwise onNotify runs
        // once.
        if (notify && !data.isEmpty()) {
            onNotificationData(data);
        } else if (notify) {
            onNotify();
        }
    }

    /**
     * The notices that came with data, by notice; by default they reload like the others.
     */
    protected void onNotificationData(@Nullable Map<String, ArrayList<HashMap<String, Object>>> notificationsData) {
        onNotify();
    }

    protected abstract void onDocumentChanged(List<HashMap<String, Object>> documents);

    protected abstract void onNotify();
}
