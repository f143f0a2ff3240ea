package com.prirero.android.utils;

import androidx.annotation.Nullable;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values a Mustache template is rendered with: the global mappings of the active event (its
 * settings, the activated person, the event's ids) plus the values of one row or action.
 */
public class RenderValues extends HashMap<String, Object> {

    private static final Map<String, Object> globalMappings = new ConcurrentHashMap<>();

    public RenderValues() {
        super(globalMappings);
    }

    public RenderValues(@Nullable Map<String, ?> values) {
        this();
        if (values != null) {
            putAll(values);
        }
    }

    public static void addGlobalMapping(String key, @Nullable Object value) {
        if (value == null) {
            globalMappings.remove(key);
        } else {
            globalMappings.put(key, value);
        }
    }

    /**
     * Sets the mappings of the active event: "event" (its ids and node) and "actpax" (the
     * activated person). Without an active event they are removed.
     */
    public static void addGlobalMappings() {
        final PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        if (event == null) {
            globalMappings.remove("event");
            globalMappings.remove("actpax");
            return;
        }
        final Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("event_id", event.getEventId());
        eventValues.put("person_id", event.getPersonId());
        eventValues.put("node_url", event.getNodeUrl());
        globalMappings.put("event", eventValues);
        if (event.getActivatedPerson() != null) {
            globalMappings.put("actpax", event.getActivatedPerson().mapRepresentation());
        }
    }
}
