package com.prirero.android.utils.analytics;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.analytics.events.AnalyticEvent;
import com.prirero.android.utils.analytics.events.TimedEvent;
import com.prirero.android.utils.analytics.properties.TimedProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the analytics events of the app and stores each one as an "analytic_event" document in
 * the active event's database, which the upstream replication sends to the node. A timed event is
 * added twice: the first add starts it, the add of an equal event stops it and sends it with its
 * duration. Events added while no event is active wait for one.
 */
public class AnalyticManager {

    private static final AnalyticManager INSTANCE = new AnalyticManager();

    private final List<TimedEvent> startedEvents = new ArrayList<>();
    private final List<AnalyticEvent> pendingEvents = new ArrayList<>();

    private AnalyticManager() {
    }

    public static AnalyticManager getInstance() {
        return INSTANCE;
    }

    public synchronized void add(AnalyticEvent event) {
        if (event instanceof TimedEvent && event.getProperty() instanceof TimedProperty) {
            int index = startedEvents.indexOf(event);
            if (index < 0) {
                ((TimedProperty) event.getProperty()).start();
                startedEvents.add((TimedEvent) event);
                return;
            }
            event = startedEvents.remove(index);
            ((TimedProperty) event.getProperty()).stop();
        }
        pendingEvents.add(event);
        sendPendingEvents();
    }

    private void sendPendingEvents() {
        PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
        if (activeEvent == null || activeEvent.getEventDatabase() == null) {
            return;
        }
        for (AnalyticEvent event : pendingEvents) {
            activeEvent.getEventDatabase().createAsync(toDocument(event, activeEvent));
        }
        pendingEvents.clear();
    }

    private static Map<String, Object> toDocument(AnalyticEvent event, PrireRoEvent activeEvent) {
        Map<String, Object> document = new HashMap<>();
        document.put("fp_type", "analytic_event");
        document.put("fp_owner", activeEvent.getPersonId());
        document.put("event", event.getEventName());
        document.put("timestamp", System.currentTimeMillis());
        document.put("properties", event.getProperty().toMap());
        return document;
    }
}
