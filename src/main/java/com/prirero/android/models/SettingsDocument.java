/*
 * Keeps a document's entries in insertion order under string keys and hands out copies.
 */
package com.prirero.android.models;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The event's "settings" document, shown to templates as "settings".
 */
public class SettingsDocument implements Serializable {

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public static SettingsDocument newInstance(Map<?, ?> document) {
        SettingsDocument settings = new SettingsDocument();
        if (document != null) {
            for (Map.Entry<?, ?> entry : document.entrySet()) {
                // Keys pass through String.valueOf, so a null key becomes "null" and keys with the
                // same text collapse, the later one winning.
                settings.values.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return settings;
    }

    public Map<String, Object> asMap() {
        return new LinkedHashMap<>(values);
    }
}
