package com.prirero.android.notification;

import androidx.annotation.Nullable;

import com.prirero.android.helpers.CouchTyper;

import java.util.HashMap;
import java.util.Map;

/**
 * One notification of the event (a local notification or a pushed one): {"_id", "title",
 * "message", "target" (an action URI run when it is opened), "date" (epoch seconds, local ones)}.
 */
public class NotificationParams {

    private final Map<String, Object> data;

    public NotificationParams(@Nullable Map<String, Object> data) {
        this.data = data == null ? new HashMap<>() : data;
    }

    public String getId() {
        final Object id = data.get("_id");
        return id == null ? String.valueOf(data.hashCode()) : CouchTyper.toString(id);
    }

    public String getTitle() {
        return CouchTyper.toString(data.get("title"));
    }

    public String getMessage() {
        return CouchTyper.toString(data.get("message"));
    }

    @Nullable
    public String getTarget() {
        return data.get("target") == null ? null : CouchTyper.toString(data.get("target"));
    }

    /**
     * When a local notification is due, in epoch seconds; 0 when it has no date.
     */
    public long getDate() {
        final Object date = data.get("date");
        return date instanceof Number ? ((Number) date).longValue() : 0L;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
