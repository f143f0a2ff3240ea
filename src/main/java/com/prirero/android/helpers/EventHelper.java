/*
 * Holds callbacks for an event until informActiveEvent names an equal event, then runs them once
 * and drops them. When the event is already the active one, the callback runs at once on the
 * caller's thread. The pending list is shared by both methods and guarded by its own lock.
 */
package com.prirero.android.helpers;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs work once a given event is the active one: at once if it is, otherwise when the
 * sync screen tells (informActiveEvent) that the event finished loading.
 */
public class EventHelper {

    public interface OnActiveEventCallback {
        void onActiveEvent(PrireRoEvent event);
    }

    private static final List<PendingCallback> pending = new ArrayList<>();

    public static void onActiveEvent(PrireRoEvent event, OnActiveEventCallback callback) {
        PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
        // A null event never matches here, and informActiveEvent skips null events too, so its
        // callback stays queued without running.
        if (event != null && event.equals(activeEvent)) {
            callback.onActiveEvent(activeEvent);
            return;
        }
        synchronized (pending) {
            pending.add(new PendingCallback(event, callback));
        }
    }

    public static void informActiveEvent(PrireRoEvent event) {
        // Matches are collected under the lock and run after it is released. This lets a callback
        // queue another one without changing the list during the iteration. It also means other
        // threads are not blocked while the callbacks run.
        List<OnActiveEventCallback> ready = new ArrayList<>();
        synchronized (pending) {
            for (Iterator<PendingCallback> it = pending.iterator(); it.hasNext(); ) {
                PendingCallback callback = it.next();
                // Only queued events equal to this one are removed. Callbacks for other events
                // stay for their own call.
                if (callback.event != null && callback.event.equals(event)) {
                    ready.add(callback.callback);
                    it.remove();
                }
            }
        }
        for (OnActiveEventCallback callback : ready) {
            callback.onActiveEvent(event);
        }
    }

    private static class PendingCallback {
        final PrireRoEvent event;
        final OnActiveEventCallback callback;

        PendingCallback(PrireRoEvent event, OnActiveEventCallback callback) {
            this.event = event;
            this.callback = callback;
        }
    }
}
