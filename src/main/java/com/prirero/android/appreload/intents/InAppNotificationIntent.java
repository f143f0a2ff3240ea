package com.prirero.android.appreload.intents;

import android.content.Intent;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Local broadcast of a named in-app notice or timer (e.g. "activatedperson_updated").
 */
public class InAppNotificationIntent extends Intent {

    public static final String ACTION_PREFIX = "com.prirero.android.appreload.IN_APP_NOTIFICATION:";

    public static final String EXTRA_DATA = "data";

    public InAppNotificationIntent(String notice) {
        super(actionFor(notice));
    }

    /**
     * A notice that carries data (e.g. the content of a notification).
     */
    public InAppNotificationIntent(String notice, Map<String, Object> data) {
        super(actionFor(notice));
        putExtra(EXTRA_DATA, new HashMap<>(data));
    }

    /**
     * The data of a notice broadcast, or null when it has none.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static HashMap<String, Object> getData(Intent intent) {
        final Object data = intent.getSerializableExtra(EXTRA_DATA);
        return data instanceof HashMap ? (HashMap<String, Object>) data : null;
    }

    public static String actionFor(String notice) {
        return ACTION_PREFIX + notice;
    }
}
