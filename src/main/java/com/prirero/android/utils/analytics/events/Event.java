package com.prirero.android.utils.analytics.events;

import com.prirero.android.utils.analytics.properties.AnalyticEventProperty;

/**
 * An analytics event that is sent as soon as it is added, with the properties set on it.
 */
public class Event implements AnalyticEvent {

    private final String eventName;
    private AnalyticEventProperty property = new AnalyticEventProperty();

    public Event(String type) {
        this.eventName = type;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public AnalyticEventProperty getProperty() {
        return property;
    }

    public void setProperty(AnalyticEventProperty property) {
        this.property = property;
    }
}
