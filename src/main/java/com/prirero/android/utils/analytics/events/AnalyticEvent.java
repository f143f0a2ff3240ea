package com.prirero.android.utils.analytics.events;

import com.prirero.android.utils.analytics.properties.AnalyticEventProperty;

/**
 * Something the app reports to analytics: a name and its properties.
 */
public interface AnalyticEvent {

    String getEventName();

    AnalyticEventProperty getProperty();
}
