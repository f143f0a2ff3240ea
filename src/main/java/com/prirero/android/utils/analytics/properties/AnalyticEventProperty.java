package com.prirero.android.utils.analytics.properties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of an analytics event, by the keys they are sent under.
 */
public class AnalyticEventProperty {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }
}
