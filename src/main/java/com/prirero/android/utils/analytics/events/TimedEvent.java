/*
 * Base event that starts with an empty TimedProperty and treats any two timed events with the same
 * event name as equal; subclasses such as NavEvent override equality with their own key.
 */
package com.prirero.android.utils.analytics.events;

import com.prirero.android.utils.analytics.properties.TimedProperty;

import java.util.Objects;

/**
 * Base class wrapping several concrete events
 */

public class TimedEvent extends Event implements AnalyticEvent {

    public TimedEvent(String type) {
        super(type);
        super.setProperty(new TimedProperty());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof TimedEvent)) {
            return false;
        }

        Event event = (TimedEvent) obj;
        // Only the name is compared; the property contents are ignored.
        return Objects.equals(getEventName(), event.getEventName());
    }

    @Override
    public int hashCode() {
        return getEventName().hashCode();
    }
}
